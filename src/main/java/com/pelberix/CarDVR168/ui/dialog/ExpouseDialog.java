package com.pelberix.CarDVR168.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelberix.CarDVR168.R;

/**
 * The option picker of the settings screen; it shows itself when built. Row i (ids
 * dialog_expouse__3 .. dialog_expouse_3, top to bottom) stands for device value i; rows the setting
 * has no value for are hidden. The row of the current value is marked. A tap hands the row to the
 * listener, which sends the value and dismisses the picker.
 */
public class ExpouseDialog extends Dialog {

    private static final int[] ROWS = {R.id.dialog_expouse__3, R.id.dialog_expouse__2, R.id.dialog_expouse__1,
            R.id.dialog_expouse_0, R.id.dialog_expouse_1, R.id.dialog_expouse_2, R.id.dialog_expouse_3};

    /**
     * @param anchor  the settings row it belongs to (the picker is centred on the window)
     * @param type    1 loop time, 2 auto power off, 3 screen saver, 4 white balance, 5 G-sensor,
     *                6 light frequency, 7 exposure, 8 language
     * @param current the device's value
     */
    public ExpouseDialog(Context context, View.OnClickListener listener, View anchor, int type, int current) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_expouse);
        ((TextView) findViewById(R.id.dialog_expouse_title)).setText(title(type));
        String[] labels = labels(context, type);
        for (int i = 0; i < ROWS.length; i++) {
            TextView row = (TextView) findViewById(ROWS[i]);
            if (i >= labels.length || labels[i] == null) {
                row.setVisibility(View.GONE);
                continue;
            }
            boolean selected = i == current;
            row.setText(labels[i]);
            row.setSelected(selected);
            row.setBackgroundResource(selected ? R.mipmap.btn_select_sense : R.mipmap.btn_no_select_sense);
            row.setTextColor(context.getResources().getColor(selected ? R.color.text_white : R.color.setting_normal2));
            row.setOnClickListener(listener);
        }
        show();
    }

    private static int title(int type) {
        int[] titles = {R.string.setting_loop_time, R.string.setting_auto_close, R.string.setting_screensave,
                R.string.setting_white, R.string.setting_normall, R.string.setting_hz, R.string.setting_exposure,
                R.string.setting_language};
        return titles[type - 1];
    }

    /** The label of each value, index = device value; null = no such value. */
    private static String[] labels(Context c, int type) {
        switch (type) {
            case 1:
                return new String[]{null, c.getString(R.string.min_1), c.getString(R.string.min_2), c.getString(R.string.min_3)};
            case 2:
                return new String[]{c.getString(R.string.setting_s0), c.getString(R.string.setting_s1),
                        c.getString(R.string.setting_s2), c.getString(R.string.setting_s3)};
            case 3:
                return new String[]{c.getString(R.string.setting_s0), c.getString(R.string.setting_s3),
                        c.getString(R.string.min_1), c.getString(R.string.min_2)};
            case 4:
                return new String[]{c.getString(R.string.white_1), c.getString(R.string.white_2), c.getString(R.string.white_3),
                        c.getString(R.string.white_4), c.getString(R.string.white_5)};
            case 5:
                return new String[]{c.getString(R.string.setting_s0), c.getString(R.string.normall_1),
                        c.getString(R.string.normall_2), c.getString(R.string.normall_3)};
            case 6:
                return new String[]{"50Hz", "60Hz"};
            case 7:
                return new String[]{"-3", "-2", "-1", "0", "1", "2", "3"};
            default:
                return new String[]{c.getString(R.string.language_cha), c.getString(R.string.language_chi),
                        c.getString(R.string.language_eng), c.getString(R.string.language_deu), c.getString(R.string.language_jap)};
        }
    }
}
