package com.pelberix.CarDVR168.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.pelberix.CarDVR168.R;

/**
 * Shows how far the MP4 conversion is (0 to 100) over the player. A tap on it goes to the listener.
 */
public class ProgressWindow extends PopupWindow {

    private final ProgressBar mProgressBar;

    public ProgressWindow(Context context, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.window_progress, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getContentView().setOnClickListener(listener);
        mProgressBar = (ProgressBar) getContentView().findViewById(R.id.window_progress_bar);
    }

    /** Shows the window in the middle of parent's window. */
    public void showPopupWindow(View parent) {
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void setProgress(float progress) {
        mProgressBar.setProgress((int) progress);
    }
}
