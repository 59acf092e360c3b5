package com.pelberix.CarDVR168.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.lib.stream.tools.CommandHub;
import com.pelberix.CarDVR168.MainApplication;
import com.pelberix.CarDVR168.R;

/**
 * Renames the device's network: OK sends the new name (0005) and tells the listener OnEnd(true).
 * The device's 0005 reply is handled by CommunicationService.
 */
public class ModifyDeviceNameDialog extends DialogFragment {

    public interface OnEndListener {
        void OnEnd(boolean is_reset);
    }

    private OnEndListener mListener;

    public static ModifyDeviceNameDialog newInstance() {
        return new ModifyDeviceNameDialog();
    }

    public void setOnEndListener(OnEndListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_modify, container, false);
        ((TextView) view.findViewById(R.id.dialog_modify_tv_title)).setText(R.string.modify_name_title);
        view.findViewById(R.id.dialog_modify_et_pwd).setVisibility(View.GONE);
        final EditText etName = (EditText) view.findViewById(R.id.dialog_modify_et_name);
        view.findViewById(R.id.dialog_modify_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_modify_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getActivity(), R.string.modify_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                MainApplication.getApplication().setModifySSID(true);
                CommandHub.getInstance().sendCommand("1", "0005", name);
                if (mListener != null) {
                    mListener.OnEnd(true);
                }
                dismiss();
            }
        });
        return view;
    }
}
