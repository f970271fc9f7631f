// Stand-in for the EasyPopup library (not served by any registry): a chainable wrapper around
// the framework's PopupWindow that can dim the window behind it while it shows.
package com.zyyoona7.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class EasyPopup {
    private final Context context;
    private final PopupWindow popup = new PopupWindow();
    private View contentView;
    private float dimValue = 0.7f;
    private boolean dimEnable;

    public EasyPopup(Context context) {
        this.context = context;
    }

    public EasyPopup setContentView(int layoutRes) {
        contentView = LayoutInflater.from(context).inflate(layoutRes, null);
        return this;
    }

    public EasyPopup setDimValue(float dimValue) {
        this.dimValue = dimValue;
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean enable) {
        dimEnable = enable;
        return this;
    }

    public EasyPopup setWidth(int width) {
        popup.setWidth(width);
        return this;
    }

    /** Focusable, and dismissed by a touch outside (which needs a background drawable). */
    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        popup.setFocusable(enable);
        popup.setOutsideTouchable(enable);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public EasyPopup createPopup() {
        popup.setContentView(contentView);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (dimEnable) {
            ViewGroup root = (ViewGroup) parent.getRootView();
            ColorDrawable dim = new ColorDrawable(Color.BLACK);
            dim.setBounds(0, 0, root.getWidth(), root.getHeight());
            dim.setAlpha((int) (255 * dimValue));
            root.getOverlay().add(dim);
            popup.setOnDismissListener(() -> root.getOverlay().remove(dim));
        }
        popup.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
