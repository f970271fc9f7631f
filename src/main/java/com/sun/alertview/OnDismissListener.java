package com.sun.alertview;

/**
 * listener for dialog or actionsheet dismiss
 */
public interface OnDismissListener {
    /**
     * Receives the dismissed dialog or action sheet as a plain Object.
     */
    void onDismiss(Object o);
}
