package com.pelberix.CarDVR168.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelberix.CarDVR168.R;

/**
 * A question with OK (dialog_btn2_rl_ok) and Cancel (dialog_btn2_rl_canale) rows. Both rows go to
 * the caller's listener, which tells them apart by id and dismisses the dialog.
 */
public class TwoDialog extends Dialog {

    public TwoDialog(Context context, String title, String text, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_btn2);
        ((TextView) findViewById(R.id.dialog_btn2_tv_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_btn2_tv_info)).setText(text);
        findViewById(R.id.dialog_btn2_rl_ok).setOnClickListener(listener);
        findViewById(R.id.dialog_btn2_rl_canale).setOnClickListener(listener);
    }
}
