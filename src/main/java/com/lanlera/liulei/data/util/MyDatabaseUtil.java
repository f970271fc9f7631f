/*
 * Opens the SQLite file sunota.db through SQLiteOpenHelper and defines the users and userPhoneInfo
 * tables that DBSqlComm reads and writes. onCreate builds both tables. Any version change, up or
 * down, drops and rebuilds them, so stored rows are not carried across versions. Both version
 * handlers also reset the guide page flag through AppConfig, using the Context kept from the
 * constructor, which also serves for error toasts.
 */
package com.lanlera.liulei.data.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlera.liulei.util.MyTool;
import com.sun.beizikeji.ota.R;
import com.sun.ota.configs.AppConfig;

/**
 * 数据库操作类
 *
 */
public class MyDatabaseUtil extends SQLiteOpenHelper {

	/**
	 * 数据库文件名
	 */
	protected final static String name = "sunota.db";

	/**
	 * 数据库版本号
	 */
	protected final static int version = 7;

	/**
	 * 上下文
	 */
	protected Context context;

	/**
	 * 数据库构造函数 -- 自定义数据库名和版本号
	 */
	public MyDatabaseUtil(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	/**
	 * 数据库构造函数 -- 使用默认数据库名和版本号
	 */
	public MyDatabaseUtil(Context context) {
		// Uses sunota.db at version 7. Raising that constant makes SQLiteOpenHelper call onUpgrade
		// on existing installs the next time the database is opened.
		super(context, name, null, version);
		this.context = context;
	}

	/**
	 * 创建数据库
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建用户表
		db.execSQL("CREATE TABLE IF NOT EXISTS users (userNo VARCHAR(35) primary key,"
				+ "userName VARCHAR(46), "
				+ "userPass VARCHAR(200),"
				+"userCharacterText VARCHAR(150),"
				+ "isAdmin VARCHAR(2),"
				+ "isDeveloper VARCHAR(2),"
				+ "sex VARCHAR(4),"
				+ "age VARCHAR(4),"
				+ "phone VARCHAR(11),"
				+ "qq VARCHAR(15),"
				+ "weibo VARCHAR(85),"
				+ "weixin VARCHAR(25),"
				+ "reallyName VARCHAR(18),"
				+ "email VARCHAR(35),"
				+ "address VARCHAR(100),"
				+ "isdelete VARCHAR(2),"
				+ "totalMoney decimal(12,2),"
				+ "userPhoto VARCHAR(300),"
				+ "isSetMB VARCHAR(10),"
				+ "isSavePassword VARCHAR(1),"
				+ "createtime TIMESTAMP DEFAULT (datetime('now','localtime')))");// 创建用户表
		
		// 创建用户常用机型存储表 -- 手机基本信息表
		db.execSQL("CREATE TABLE IF NOT EXISTS userPhoneInfo (imei varchar(25) primary key,"+
				"sn varchar(25),"+
				"deviceId varchar(30),"+
				"phoneBrand varchar(30),"+
				"phoneModel varchar(40),"+
				"phoneNumber varchar(18),"+
				"qq varchar(20),"+
				"networkType varchar(25),"+
				"sdk varchar(15),"+
				"android varchar(25),"+
				"lcd varchar(30),"+
				"operator varchar(35),"+
				"userNo varchar(25),"+
				"romVersion varchar(100),"+
				"createtime DATETIME DEFAULT (datetime('now','localtime')))");// 创建用户常用机型存储表 -- 手机基本信息表
	}
	
	/**
	 * 数据库升级 -- 原有数据会被清空
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// 删除所有表
			db.execSQL("DROP TABLE IF EXISTS users");
			// Tables are dropped rather than altered, so every existing user and phone row is lost
			// on upgrade.
			db.execSQL("DROP TABLE IF EXISTS userPhoneInfo");
			// 创建新表
			this.onCreate(db);
			
			// A nested try, so a failure while resetting the flag does not reach the outer catch
			// and its toast.
			try {
				// 重置引导页显示标志
				AppConfig.persistIsShowGuide(false,context);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyTool.printLog(name,"onUpgrade...");
			MyTool.ToastTip(context, R.string.program_exception_e1);
		}
	}

	/**
	 * 数据库降级 -- 原有数据会被清空
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
		    // 清理数据库
			if(this.context != null){
			    // Deletes the database file by name while db is still open. The drop and create
			    // statements below then run on this open handle.
			    this.context.deleteDatabase(name);
			}
            try {
                // 重置引导页显示标志
                AppConfig.persistIsShowGuide(false,context);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
			// 删除所有表
			db.execSQL("DROP TABLE IF EXISTS users;");
			db.execSQL("DROP TABLE IF EXISTS userPhoneInfo;");
		} catch (SQLException e) {
		    e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			MyTool.ToastTip(context,R.string.program_exception_e1);
		} finally {
			// onCreate runs in finally so that both tables are recreated on db whichever branch
			// above ran.
			MyTool.printLog(name,"onDowngrade...");
			// 创建新表
			onCreate(db);
		}
		// 调用父类降级方法
		try {
		    // The SQLiteOpenHelper base onDowngrade throws SQLiteException, a subclass of
		    // SQLException, which this catch absorbs.
		    super.onDowngrade(db, oldVersion, newVersion);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
}
