/*
 * Stand-in for the AlertView library's click listener: a small working replacement written from
 * its callers (BaseActivity).
 */
package com.bigkoo.alertview;

public interface OnItemClickListener {
    /**
     * o is the AlertView; position is the button's index in destructive + others, -1 for cancel.
     */
    void onItemClick(Object o, int position);
}
