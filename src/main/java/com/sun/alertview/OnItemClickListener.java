package com.sun.alertview;

/**
 * listener for dialog or actionsheet item click
 */
public interface OnItemClickListener {
    /**
     * Position is the index of the clicked item within the dialog or action sheet.
     */
    void onItemClick(Object o, int position);
}
