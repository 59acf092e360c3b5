/*
 * Stand-in for the AlertView library: a small working replacement written from its callers
 * (BaseActivity), a plain android.app.AlertDialog with the given buttons.
 */
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {
    public enum Style {
        ActionSheet, Alert
    }

    private final AlertDialog mDialog;

    /**
     * Buttons are the destructive then the other titles (positions 0, 1, ...) and cancel (-1); any
     * of them may be null. A press calls listener.onItemClick(this, position) and dismisses.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener listener) {
        List<String> items = new ArrayList<>();
        if (destructive != null) {
            items.addAll(Arrays.asList(destructive));
        }
        if (others != null) {
            items.addAll(Arrays.asList(others));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        if (style == Style.ActionSheet || items.size() > 2) {
            // A list shows any number of buttons; the message then has no room.
            builder.setItems(items.toArray(new String[0]), (dialog, which) -> click(listener, which));
        } else {
            builder.setMessage(msg);
            if (items.size() > 0) {
                builder.setPositiveButton(items.get(0), (dialog, which) -> click(listener, 0));
            }
            if (items.size() > 1) {
                builder.setNeutralButton(items.get(1), (dialog, which) -> click(listener, 1));
            }
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel, (dialog, which) -> click(listener, -1));
        }
        mDialog = builder.create();
    }

    private void click(OnItemClickListener listener, int position) {
        if (listener != null) {
            listener.onItemClick(this, position);
        }
        dismiss();
    }

    public AlertView setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
