/*
 * Shows one network's name in the title and takes a password. The SSID travels in the fragment
 * arguments, set only by newInstance, so it survives re-creation, while the listener does not and
 * must be set again. The OK button is the only path to the listener; any other close skips it.
 */
package com.pelberix.CarDVR168.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelberix.CarDVR168.R;

/**
 * Asks for the password of one network; OK hands SSID and password to the listener and closes.
 */
public class InputPasswordDialog extends DialogFragment {

    public interface OnInputCompletionListener {
        void onCompletion(String ssid, String password);
    }

    private OnInputCompletionListener mListener;

    /**
     * getArguments() is only non-null for instances built here.
     */
    public static InputPasswordDialog newInstance(String ssid) {
        InputPasswordDialog dialog = new InputPasswordDialog();
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnInputCompletionListener(OnInputCompletionListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String ssid = getArguments().getString("ssid");
        View view = inflater.inflate(R.layout.dialog_input_password, container, false);
        ((TextView) view.findViewById(R.id.dialog_input_password_tv_title)).setText(getString(R.string.input_password_title, ssid));
        final EditText etPassword = (EditText) view.findViewById(R.id.dialog_input_password_et);
        view.findViewById(R.id.dialog_input_password_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The password is passed as typed, untrimmed and possibly empty.
                    mListener.onCompletion(ssid, etPassword.getText().toString());
                }
                dismiss();
            }
        });
        return view;
    }
}
