/*
 * Static SQLite helpers: one closes a database only when it is open, the other counts
 * sqlite_master rows for a table of the given name.
 */
package com.lanlera.liulei.data.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库工具
 */
public class DBTool {

	/** 关闭数据库连接，可传 null */
	public static void closeDBConnection(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/** 表是否存在 */
	public static boolean tableIsExist(String table, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { table });
		try {
			// A cursor with no rows counts as false; the finally block closes the cursor on every
			// path.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}
}
