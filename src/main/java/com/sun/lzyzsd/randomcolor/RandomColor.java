/*
 * Builds opaque colours from HSV with hue 0–359, saturation 0.5–1 and value 0.7–1, which keeps
 * results away from greys and very dark shades.
 */
package com.sun.lzyzsd.randomcolor;

import android.graphics.Color;

import java.util.Random;

/**
 * 随机颜色：任意色相，饱和度与亮度取较鲜明的范围
 */
public class RandomColor {
    private final Random random = new Random();

    /** 随机的不透明颜色 */
    public int randomColor() {
        return Color.HSVToColor(new float[]{random.nextInt(360), 0.5f + random.nextFloat() * 0.5f, 0.7f + random.nextFloat() * 0.3f});
    }
}
