/*
 * Maps a dialog gravity and direction (entering or leaving) to an animation resource id, or -1 for
 * any other gravity.
 */
package com.sun.alertview;

import android.view.Gravity;

import com.sun.beizikeji.ota.R;

public class AlertAnimateUtil {
    private static final int INVALID = -1;

    /**
     * Only exact BOTTOM or CENTER match, so combined flags such as BOTTOM|CENTER_HORIZONTAL yield
     * -1.
     */
    static int getAnimationResource(int gravity, boolean isInAnimation) {
        int resId = R.anim.activity_open_enter;
        switch (gravity) {
            case Gravity.BOTTOM:
                resId = isInAnimation ? R.anim.activity_open_enter : R.anim.activity_open_exit;
                break;
            case Gravity.CENTER:
                resId = isInAnimation ? R.anim.activity_open_enter : R.anim.activity_close_exit;
                break;
            default:
                resId = INVALID;
        }
        return resId;
    }
}
