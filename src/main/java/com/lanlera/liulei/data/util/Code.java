/*
 * Generates an image captcha: createBitmap picks a new random code, stores it, and draws it with
 * noise lines, while getCode returns the stored code for comparing with user input. One shared
 * instance holds the code, so getCode reflects only the latest createBitmap call and is null
 * before the first.
 */
package com.lanlera.liulei.data.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图形验证码：createBitmap 生成新的随机码并画在图片上，getCode 返回该码
 */
public class Code {
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int LENGTH = 4, WIDTH = 200, HEIGHT = 70, LINES = 5;
	private static Code instance;

	private final Random random = new Random();
	private String code;

	public static synchronized Code getInstance() {
		if (instance == null) {
			instance = new Code();
		}
		return instance;
	}

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		code = sb.toString();

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(238, 238, 238));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(HEIGHT * 0.6f);
		paint.setFakeBoldText(true);
		for (int i = 0; i < LENGTH; i++) {
			paint.setColor(randomColor());
			// Skew is random in the range -0.5 to 0.5 for each character.
			paint.setTextSkewX(random.nextFloat() - 0.5f);
			// Each character is drawn alone at x = 15 + i*170/4 with integer division, giving 15,
			// 57, 100 and 142 for i = 0..3; the baseline is 49 plus 0 to 9 pixels.
			canvas.drawText(code, i, i + 1, 15 + i * (WIDTH - 30) / LENGTH, HEIGHT * 0.7f + random.nextInt(10), paint);
		}
		// 干扰线
		paint.setStrokeWidth(2);
		for (int i = 0; i < LINES; i++) {
			paint.setColor(randomColor());
			canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bitmap;
	}

	public String getCode() {
		return code;
	}

	private int randomColor() {
		// Each channel stays below 180, so the colours are darker than the 238 grey background.
		return Color.rgb(random.nextInt(180), random.nextInt(180), random.nextInt(180));
	}
}
