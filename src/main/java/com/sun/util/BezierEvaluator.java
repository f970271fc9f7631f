/*
 * Interpolates a PointF along a cubic Bezier curve for property animation, using two fixed control
 * points from the constructor and the start and end points passed on each frame.
 */
package com.sun.util;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator<PointF> {

    // 中间的两个控制点
    private PointF pointF1;
    private PointF pointF2;

    public BezierEvaluator(PointF pointF1, PointF pointF2) {
        this.pointF1 = pointF1;
        this.pointF2 = pointF2;
    }

    @Override
    public PointF evaluate(float t, PointF startValue, PointF endValue) {
        // 1 - t
        float x = 1 - t;

        // B(t)=(1-t)³P0+3t(1-t)²P1+3t²(1-t)P2+t³P3

        PointF point = new PointF();
        // At t = 0.5 the four weights are 0.125, 0.375, 0.375 and 0.125, so x values 0, 0, 100 and
        // 100 give 0 + 0 + 37.5 + 12.5 = 50. At t = 0 the result equals the start point and at t =
        // 1 the end point.
        point.x = x * x * x * startValue.x + 3 * x * x * t * pointF1.x + 3 * x * t * t * pointF2.x + t * t * t * endValue.x;
        point.y = x * x * x * startValue.y + 3 * x * x * t * pointF1.y + 3 * x * t * t * pointF2.y + t * t * t * endValue.y;

        return point;
    }
}
