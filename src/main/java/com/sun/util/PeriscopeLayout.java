/*
 * Floats coloured hearts up the layout. addHeart picks one of five drawables at random and adds an
 * ImageView pinned to the bottom centre. It then plays a 500 ms fade-and-grow, followed by a 3000
 * ms ride along a cubic Bezier curve to a random point on the top edge, fading out on the way.
 * When the sequence ends the view is removed, so each heart exists only for its animation.
 */
package com.sun.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sun.beizikeji.ota.R;

import java.util.Random;

/**
 * 点赞爱心：addHeart 从底部中间放出一颗爱心，沿贝塞尔曲线飘到顶部后移除
 */
public class PeriscopeLayout extends RelativeLayout {

    private static final int[] HEARTS = {R.drawable.periscope_heart_red, R.drawable.periscope_heart_pink,
            R.drawable.periscope_heart_blue, R.drawable.periscope_heart_green, R.drawable.periscope_heart_yellow};
    private final Random random = new Random();
    /**
     * Loaded once in the constructor, in HEARTS order, and reused for every heart.
     */
    private final Drawable[] drawables = new Drawable[HEARTS.length];

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < HEARTS.length; i++) {
            drawables[i] = context.getResources().getDrawable(HEARTS[i]);
        }
    }

    public void addHeart() {
        Drawable heart = drawables[random.nextInt(drawables.length)];
        final ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(heart);
        // Sized to the drawable's intrinsic size, which bezierAnimator also uses to keep the heart
        // within the width.
        LayoutParams lp = new LayoutParams(heart.getIntrinsicWidth(), heart.getIntrinsicHeight());
        lp.addRule(CENTER_HORIZONTAL);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(imageView, lp);

        AnimatorSet set = new AnimatorSet();
        // Played one after the other, so the heart grows in place before it starts to move.
        set.playSequentially(enterAnimator(imageView), bezierAnimator(imageView, heart));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing on end stops finished hearts from piling up as children of the layout.
                removeView(imageView);
            }
        });
        set.start();
    }

    // 出现：淡入并放大
    private Animator enterAnimator(View target) {
        AnimatorSet enter = new AnimatorSet();
        enter.playTogether(ObjectAnimator.ofFloat(target, View.ALPHA, 0.2f, 1f),
                ObjectAnimator.ofFloat(target, View.SCALE_X, 0.2f, 1f),
                ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.2f, 1f));
        enter.setDuration(500);
        return enter;
    }

    // 沿三阶贝塞尔曲线从底部中间飘到顶部随机位置，逐渐透明
    private ValueAnimator bezierAnimator(final View target, Drawable heart) {
        int dw = heart.getIntrinsicWidth(), dh = heart.getIntrinsicHeight();
        // 未布局时宽高为 0，nextInt 的范围至少为 1
        int rangeX = Math.max(getWidth() - dw, 1), half = Math.max(getHeight() / 2, 1);
        // The first control point is in the lower half and the second in the upper half, both at
        // random x; a height of 800 gives half 400, so their y values fall in 400..799 and 0..399.
        BezierEvaluator evaluator = new BezierEvaluator(
                new PointF(random.nextInt(rangeX), half + random.nextInt(half)),
                new PointF(random.nextInt(rangeX), random.nextInt(half)));
        ValueAnimator animator = ValueAnimator.ofObject(evaluator,
                new PointF((getWidth() - dw) / 2f, getHeight() - dh), new PointF(random.nextInt(rangeX), 0));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF point = (PointF) animation.getAnimatedValue();
                // setX and setY place the view in the layout's coordinates, on top of its
                // rule-based position.
                target.setX(point.x);
                target.setY(point.y);
                // Alpha falls from 1 to 0 as the animation advances, so the heart has faded out by
                // the time it reaches the top.
                target.setAlpha(1 - animation.getAnimatedFraction());
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(3000);
        return animator;
    }
}
