/*
 * Animates falling coin images. addFlakes creates flakes with random size, column, spin and speed,
 * placed up to one screen height above the top edge. A repeating ValueAnimator runs only while the
 * view is attached. On each frame it moves every flake by the time elapsed since the previous
 * frame, sends any flake that has passed the bottom back to the top through reset, and redraws.
 * onDraw builds one matrix per flake to place, scale and rotate the shared bitmap.
 */
package com.sun.liulei.money.gif;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.View;

import com.sun.beizikeji.ota.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 飘落的金币：addFlakes 加入若干图片，从顶部上方旋转落下，落出底部后回到顶部
 */
public class FlakeView extends View {

    private final Random random = new Random();
    private final Bitmap bitmap;
    private final List<Flake> flakes = new ArrayList<>();
    private final Matrix matrix = new Matrix();
    /**
     * Used only as a frame tick: its 0..1 value is ignored, and the 3000 ms duration only sets the
     * repeat period.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    /**
     * Uptime of the previous frame; it is set on attach so the first step is not measured from
     * zero.
     */
    private long prevTime;

    // x 为宽度的比例（未布局时宽度为 0），y 为像素
    private static class Flake {
        float x, y, rotation, speed, rotationSpeed, scale;
    }

    public FlakeView(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flake_coin);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(3000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long now = SystemClock.uptimeMillis();
                // Motion is per second, so a flake at 300 px/s moves about 4.8 px over a 16 ms
                // frame, whatever the frame rate.
                float secs = (now - prevTime) / 1000f;
                prevTime = now;
                for (Flake flake : flakes) {
                    flake.y += flake.speed * secs;
                    flake.rotation += flake.rotationSpeed * secs;
                    if (flake.y > getHeight()) {
                        reset(flake);
                    }
                }
                invalidate();
            }
        });
    }

    public void addFlakes(int quantity) {
        for (int i = 0; i < quantity; i++) {
            Flake flake = new Flake();
            reset(flake);
            // 初始位置分散在顶部上方一屏内
            flake.y -= random.nextFloat() * getResources().getDisplayMetrics().heightPixels;
            flakes.add(flake);
        }
    }

    private void reset(Flake flake) {
        flake.scale = 0.5f + random.nextFloat() * 0.5f;
        flake.x = random.nextFloat();
        // Starts the flake just above the top edge by its scaled height, so it slides into view.
        flake.y = -bitmap.getHeight() * flake.scale;
        flake.rotation = random.nextFloat() * 360;
        // Spin is -45 to +45 degrees per second and fall speed is 200 to 500 px per second.
        flake.rotationSpeed = random.nextFloat() * 90 - 45;
        flake.speed = 200 + random.nextFloat() * 300;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting the clock here keeps time spent detached from becoming one large jump.
        prevTime = SystemClock.uptimeMillis();
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = bitmap.getWidth() / 2f;
        for (Flake flake : flakes) {
            // Centres the bitmap on the origin, then scales and rotates it about that centre, then
            // moves it so that x (a 0..1 fraction) spans the width minus the scaled bitmap. For
            // example, width 1000, bitmap 100 and scale 0.5 at x 0.5 give 475 + 25 = 500.
            matrix.setTranslate(-half, -half);
            matrix.postScale(flake.scale, flake.scale);
            matrix.postRotate(flake.rotation);
            matrix.postTranslate(flake.x * (getWidth() - bitmap.getWidth() * flake.scale) + half * flake.scale, flake.y + half * flake.scale);
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }
}
