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
import com.pelberix.CarDVR168.util.PreferencesHelper;

/**
 * Changes the device's name, password or both. OK sends them (0005, 0006), then tells the listener
 * which of the two are being changed; the success broadcasts of the replies do the rest.
 * The name-only and password-only dialogs are this one with a field hidden.
 */
public class ModifyDeviceDialog extends DialogFragment {

    public interface OnChangeListener {
        void ChangePwd(boolean is_pwd);

        void ChangeSsid(boolean is_ssid);
    }

    private OnChangeListener mListener;

    public static ModifyDeviceDialog newInstance() {
        return new ModifyDeviceDialog();
    }

    public void setOnEndListener(OnChangeListener listener) {
        mListener = listener;
    }

    /** The title, and the field this dialog hides (0 for none). */
    protected int getTitleRes() {
        return R.string.setting_change_both;
    }

    protected int getHiddenField() {
        return 0;
    }

    /** Tells the listener which of the two are being changed. */
    protected void onChange(boolean isSsid, boolean isPwd) {
        if (mListener != null) {
            mListener.ChangeSsid(isSsid);
            mListener.ChangePwd(isPwd);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_modify, container, false);
        ((TextView) view.findViewById(R.id.dialog_modify_tv_title)).setText(getTitleRes());
        if (getHiddenField() != 0) {
            view.findViewById(getHiddenField()).setVisibility(View.GONE);
        }
        final EditText etName = (EditText) view.findViewById(R.id.dialog_modify_et_name);
        final EditText etPwd = (EditText) view.findViewById(R.id.dialog_modify_et_pwd);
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
                String password = etPwd.getText().toString().trim();
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), R.string.modify_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.isEmpty(name)) {
                    MainApplication.getApplication().setModifySSID(true);
                    CommandHub.getInstance().sendCommand("1", "0005", name);
                }
                if (!TextUtils.isEmpty(password)) {
                    MainApplication app = MainApplication.getApplication();
                    app.setModifyPWD(true);
                    // The reconnect joins with it: stored for the current device name, and carried
                    // over to the new name by the 0005 reply.
                    PreferencesHelper.putStringValue(app, "cur_dev_pwd", password);
                    PreferencesHelper.putStringValue(app, PreferencesHelper.getSharedPreferences(app).getString("cur_dev_ssid", ""), password);
                    CommandHub.getInstance().sendCommand("1", "0006", password);
                }
                onChange(!TextUtils.isEmpty(name), !TextUtils.isEmpty(password));
                dismiss();
            }
        });
        return view;
    }
}
