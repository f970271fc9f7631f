// Stand-in for the HighLightGuideView library (not served by any registry): a guide overlay
// laid over the activity's decor view that dims the screen, cuts out and outlines the given
// view with a rounded outline (the only style the app asks for), shows the guide image beside
// it and goes away on a tap.
package com.jaydenxiao.guider;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class HighLightGuideView extends View {
    public interface OnDismissListener {
        void onDismiss();
    }

    private final Activity activity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();
    private View target;
    private Drawable guide;
    private OnDismissListener listener;

    private HighLightGuideView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOnClickListener(v -> dismiss());
    }

    public static HighLightGuideView builder(Activity activity) {
        return new HighLightGuideView(activity);
    }

    public HighLightGuideView addHighLightGuidView(View view, int drawableRes) {
        target = view;
        guide = activity.getResources().getDrawable(drawableRes, activity.getTheme());
        return this;
    }

    /**
     * The style is ignored here and the outline is always rounded, unlike the library, where the
     * style picks the outline's shape.
     */
    public HighLightGuideView setHighLightStyle(int style) {
        return this;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onDismiss();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] t = new int[2], o = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(o);
        float pad = 6 * getResources().getDisplayMetrics().density;
        hole.set(t[0] - o[0], t[1] - o[1], t[0] - o[0] + target.getWidth(), t[1] - o[1] + target.getHeight());
        hole.inset(-pad, -pad);

        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(0xB3000000);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        drawShape(canvas);
        paint.setXfermode(null);
        canvas.restoreToCount(layer);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pad / 3);
        paint.setColor(Color.WHITE);
        drawShape(canvas);

        // The guide image goes below the view when it is in the upper half, else above it.
        int w = guide.getIntrinsicWidth() > 0 ? guide.getIntrinsicWidth() : getWidth() / 2;
        int h = guide.getIntrinsicHeight() > 0 ? guide.getIntrinsicHeight() : getHeight() / 4;
        int left = Math.max(0, Math.min(getWidth() - w, (int) hole.centerX() - w / 2));
        int top = hole.centerY() < getHeight() / 2f ? (int) (hole.bottom + pad) : (int) (hole.top - pad) - h;
        guide.setBounds(left, top, left + w, top + h);
        guide.draw(canvas);
    }

    private void drawShape(Canvas canvas) {
        float r = Math.min(hole.width(), hole.height()) / 2;
        canvas.drawRoundRect(hole, r, r, paint);
    }
}
