// Stand-in for the AnimDownloadProgressButton library (not served by any registry): a TextView
// drawn as a rounded button whose fill shows the download progress (0..100) under its text.
package com.xiaochen.progressroundbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AnimDownloadProgressButton extends TextView {
    public static final int NORMAL = 0, DOWNLOADING = 1;
    private static final int FILL = 0xFF2196F3, TRACK = 0xFF90A4AE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;
    private int state = NORMAL;

    public AnimDownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(state == DOWNLOADING ? TRACK : FILL);
        canvas.drawRoundRect(rect, r, r, paint);
        if (state == DOWNLOADING && progress > 0) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth() * progress / 100f, getHeight());
            paint.setColor(FILL);
            canvas.drawRoundRect(rect, r, r, paint);
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}
