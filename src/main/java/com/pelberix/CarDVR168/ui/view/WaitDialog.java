package com.pelberix.CarDVR168.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's wait dialog: a spinner with an optional message.
 */
public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
    }

    public void setMgs(String mgs) {
        setMessage(mgs);
    }
}
