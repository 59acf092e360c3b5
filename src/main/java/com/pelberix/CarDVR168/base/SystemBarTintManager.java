package com.pelberix.CarDVR168.base;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints a translucent status bar: a view of status-bar height at the top of the window's decor
 * view, shown only while tinting is enabled.
 */
public class SystemBarTintManager {

    private final View mStatusBarTintView;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
        mStatusBarTintView = new View(activity);
        mStatusBarTintView.setVisibility(View.GONE);
        decorView.addView(mStatusBarTintView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintResource(int colorRes) {
        mStatusBarTintView.setBackgroundResource(colorRes);
    }
}
