/*
 * Loads a Drawable straight from a file path through Drawable.createFromPath.
 */
package com.lanlera.liulei.util;

import android.graphics.drawable.Drawable;

/**
 * 文件工具
 */
public class FileUtils {

	/** 用户头像文件的 Drawable，文件不存在或不是图片时为 null */
	public static Drawable getUserIconDrawable(String path) {
		return Drawable.createFromPath(path);
	}
}
