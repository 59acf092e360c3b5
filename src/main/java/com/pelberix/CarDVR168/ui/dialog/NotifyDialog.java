/*
 * Fills one dialog layout from resource ids fixed at construction: onCreateView shows or hides the
 * title and the spinner, sets the text and button label, and keeps the content view so that
 * setContent can still change the text afterwards. A resource id of 0 means "not given", and the
 * layout's own text or a hidden title stands in its place. With no listener, the button dismisses
 * the dialog itself.
 */
package com.pelberix.CarDVR168.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelberix.CarDVR168.R;

/**
 * A notice with one button: a title, a text and the button, or (the "connecting" form) a spinner,
 * a text and the button. The button calls the OnConfirmClickListener; dismissing is up to it.
 */
public class NotifyDialog extends DialogFragment {

    public interface OnConfirmClickListener {
        void onClick();
    }

    /**
     * Selects the spinner form; when true the title is hidden even if an id was given.
     */
    private boolean isConnecting;
    private int mTitleRes;
    private int mContentRes;
    private int mButtonRes;
    private OnConfirmClickListener mListener;
    /**
     * Set in onCreateView; until then it is null and setContent only stores the id for the view to
     * pick up.
     */
    private TextView mTvContent;

    /** For the system's re-creation of the fragment only. */
    public NotifyDialog() {
    }

    /**
     * A titleRes of 0 gives a dialog without a title line.
     */
    public NotifyDialog(int titleRes, int contentRes, int buttonRes, OnConfirmClickListener listener) {
        mTitleRes = titleRes;
        mContentRes = contentRes;
        mButtonRes = buttonRes;
        mListener = listener;
    }

    /**
     * mTitleRes stays 0 here, so this form never has a title.
     */
    public NotifyDialog(boolean isConnecting, int contentRes, int buttonRes, OnConfirmClickListener listener) {
        this.isConnecting = isConnecting;
        mContentRes = contentRes;
        mButtonRes = buttonRes;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the platform's title bar; the layout's own title view is the only title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notify, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.dialog_notify_tv_title);
        // Example: new NotifyDialog(0, R.string.x, 0, l) hides the title, shows x, and keeps the
        // button's layout label.
        if (isConnecting || mTitleRes == 0) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(mTitleRes);
        }
        view.findViewById(R.id.dialog_notify_progress).setVisibility(isConnecting ? View.VISIBLE : View.GONE);
        mTvContent = (TextView) view.findViewById(R.id.dialog_notify_tv_content);
        if (mContentRes != 0) {
            mTvContent.setText(mContentRes);
        }
        Button button = (Button) view.findViewById(R.id.dialog_notify_btn);
        if (mButtonRes != 0) {
            button.setText(mButtonRes);
        }
        // Without a listener the click dismisses the dialog; with one, the dialog stays open until
        // the listener dismisses it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick();
                } else {
                    dismiss();
                }
            }
        });
        return view;
    }

    /** The text to show; it also applies to a dialog already on screen. */
    public void setContent(int contentRes) {
        mContentRes = contentRes;
        if (mTvContent != null) {
            mTvContent.setText(contentRes);
        }
    }

    /**
     * False when the fragment has no dialog yet or its dialog is hidden.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }
}
