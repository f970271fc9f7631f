/*
 * Static helpers for an OTA update client. They rewrite download links onto the configured OTA
 * host, delete downloaded ROM folders while sparing the base file path, read and write text and
 * log files, and format sizes. Device data such as IMEI, serial, carrier and build properties
 * comes from TelephonyManager or from reflection on SystemProperties. Config, property values,
 * official version strings, the official OTA query URL and the cookie manager are cached in static
 * fields on first success, and nothing here resets them. Other helpers start activities, show
 * toasts and dialogs, and set or cancel a repeating alarm aimed at one broadcast receiver.
 */
package com.lanlera.liulei.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sun.beizikeji.ota.R;
import com.sun.browser.MyWebPage;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.configs.OTAConfig;
import com.sun.ota.scheduler.OnAlarmReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class MyTool {

	// Byte multipliers used by getAppSize, so MB_2_BYTE is 1024 × 1024 = 1,048,576. The
	// DecimalFormat below keeps up to two fraction digits and drops trailing zeros, so 1.50 prints
	// as "1.5".
	public static final int KB_2_BYTE = 1024;
	public static final int MB_2_BYTE = (KB_2_BYTE * KB_2_BYTE);

	// 定义一个格式化对象
	public static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat(
			"0.##");

	// Shared by the property getters, saveExceptionLog and getOfficialOTAUrl. Each of them fills
	// it from OTAConfig.getInstance on first use, so whichever Context arrives first supplies the
	// instance.
	public static OTAConfig config = null;

	// Property values cached after the first RootTool.getProp read. A null result is not
	// remembered, so the property is read again on the next call.
	private static String phoneModel;
	private static String currVersion;
	private static String romSeries;
	private static String romDeveloper;
	private static String romIntVersion;

	// Official version strings parsed from the system version file. They stay null on models
	// outside the checked list or when parsing fails, and are then parsed again on each call.
	private static String OFFICIAL_OTA_VERSION;
	private static String OFFICIAL_SHOW_VERSION;

	// Built once by getOfficialOTAUrl and returned unchanged afterwards.
	public static String QUERY_OFFICIAL_OTA_URL;

	// Set by the first successful getCookieManager call and reused after that.
	private static CookieManager cookieManager;

	// Swaps the local source marker for the OTA host, then mainUrlPath, then "?fileName=". For
	// example, LOCAL_SOURCE_URL + "a.zip" becomes host + mainUrlPath + "?fileName=a.zip".
	// String.replace changes every occurrence of the marker, not only the prefix. Null, empty or
	// other links come back unchanged.
	public static String getReallyDownloadLink(Context con,
			String downloadLink, String mainUrlPath) {
		String result = downloadLink;
		if (result != null && !"".equals(result)
				&& result.startsWith(Sd.LOCAL_SOURCE_URL)) {
			result = result.replace(Sd.LOCAL_SOURCE_URL,
					OTAConfig.getInstance(con).getOtaHost() + mainUrlPath
							+ "?fileName=");
		}
		return result;
	}

	/**
	 * 删除全部
	 * 
	 * @param context
	 */
	public static void delAllRomFile(Context context) {
		// 删除下载的文件
		File delFile = new File(
				FileDataCommon.getInstance(context).getSavePath(
						Sd.ROM_SAVE_PATH, true));
		// deleteAllFiles removes the ROM folder itself along with its contents.
		MyTool.deleteAllFiles(delFile, context);
	}

	/**
	 * 仅删除已经解密了的ROM
	 * 
	 * @param context
	 */
	public static void delAllDecRomFile(Context context) {
		// 删除下载的文件
		File delFile = new File(
				FileDataCommon.getInstance(context).getSavePath(
						Sd.ROM_SAVE_PATH, true));
		// Entries whose names start with ENC_FILE_START, and files ending in ".json", survive this
		// pass. The ROM folder itself is kept.
		MyTool.deleteAllDecFiles(delFile, Sd.ENC_FILE_START, context);
	}

	// Walks only the direct children of delFile, removing each entry that passes the name filter.
	// A plain file or a missing path as delFile leaves everything untouched.
	public static void deleteAllDecFiles(File delFile, String dontDecStart,
			Context context) {
		if (delFile == null) {
			return;
		}

		// Guard against clearing the base file path. It compares path strings exactly, so it
		// matches only when both paths are spelled the same way.
		if (FileDataCommon.getInstance(context).getFilePath()
				.equals(delFile.getPath())) {
			return;
		}

		if (delFile.isDirectory()) {
			File delFiles[] = delFile.listFiles();
			if (delFiles != null && delFiles.length > 0) {
				MyTool.printLog("deleteAllDecFiles", "清理ing...");
				for (File f : delFiles) {
					try {
						if (!f.getName().startsWith(dontDecStart)
								&& !f.getName().endsWith(".json")) {
							if (f.isFile()) {
								f.delete();
							} else {
								// A subdirectory that passes the filter is removed whole by
								// deleteAllFiles, without applying the filter inside it.
								MyTool.deleteAllFiles(f, context);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Depth-first delete: files and subfolders first, then delFile itself. The guard below stops
	// the walk at the base file path at every level of the recursion.
	public static void deleteAllFiles(File delFile, Context context) {
		MyTool.printLog("deleteAllFiles", "================clean Dir："
				+ delFile.getPath());
		if (delFile != null && delFile.exists()) {

			if (FileDataCommon.getInstance(context).getFilePath()
					.equals(delFile.getPath())) {
				return;
			}

			File delFiles[] = delFile.listFiles();
			if (delFiles != null && delFiles.length > 0) {
				for (File f : delFiles) {
					if (f.isDirectory()) {
						deleteAllFiles(f, context);
					} else {
						f.delete();
					}
				}
			}
			// File.delete fails on a non-empty directory. If any child could not be removed, the
			// directory stays in place.
			if (delFile.exists()) {
				delFile.delete();
			}
		}
	}

	/**
	 * 获得删除全部的文件数量
	 * 
	 * @param delFile
	 * @return
	 */
	public static int getAllFilesLength(File delFile) {
		// Counts only direct entries, not the contents of subfolders.
		int result = 0;
		if (delFile != null) {
			File listFiles[] = delFile.listFiles();
			// listFiles returns null for a plain file or an unreadable path, which counts as none.
			result = listFiles == null ? 0 : listFiles.length;
		}
		return result;
	}

	/**
	 * 获取手机imei
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {
		// Returns null when the telephony lookup throws, including a SecurityException when the
		// phone-state permission is missing. getImei replaces getDeviceId from Android O onward.
		String imei = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				imei = telephonyManager.getDeviceId();
			} else {
				imei = telephonyManager.getImei();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imei;
	}

	/**
	 * 获取serial Number
	 * 
	 * @return
	 */
	public static String getSerialNumber() {
		// Reads the serial property through the hidden SystemProperties class by reflection. Any
		// reflection failure is printed, and the method then returns null.
		String serial = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serial;
	}

	// Returns a carrier label chosen by the subscriber id prefix. Without the phone-state
	// permission it shows a toast, requests the permission with request code 222 and returns ""
	// for this call. The grant reaches the activity's onRequestPermissionsResult, so callers must
	// ask again after that.
	public static String getOperator(Activity activity, TelephonyManager mTm) {
		String imsi = "";
		if (mTm != null) {
			try {
				int permissionCheck = ContextCompat.checkSelfPermission(
						activity, Manifest.permission.READ_PHONE_STATE);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					MyTool.ToastTip(activity, R.string.please_get_read_phone_state);
					ActivityCompat.requestPermissions(activity,
							new String[] { Manifest.permission.READ_PHONE_STATE },
							222);
				} else {
					imsi = mTm.getSubscriberId();
					if (imsi != null) {
						// Two prefixes map to the same label. Changes to this mapping must keep
						// the startsWith order, because the first match wins.
						if (imsi.startsWith("46000")
								|| imsi.startsWith("46002")) {
							// 中国移动
							return "中国移动";
						} else if (imsi.startsWith("46001")) {
							return "中国联通";
						} else if (imsi.startsWith("46003")) {
							// Unlike the two branches above, this assigns instead of returning. It
							// ends with the same result through the final return. An unmatched
							// prefix returns "", as a missing subscriber id does.
							imsi = "中国电信";
						} else {
							imsi = "";
						}
					} else {
						imsi = "";
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				// The toast is wrapped separately so that a failure while showing it cannot escape
				// the SecurityException handler.
				try {
					MyTool.ToastTip(activity, R.string.no_read_phone_state);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imsi;
	}

	// toFilePath and toFileName are joined with no separator, so toFilePath must end with one.
	// Each byte is read, written and flushed on its own. The input stream is left open for the
	// caller to close.
	public static void copyInputToFile(InputStream in, String toFilePath,
			String toFileName) {
		if (in != null) {
			File photoFilePath = new File(toFilePath);
			// A failed mkdirs is only printed. The FileOutputStream constructor then throws, and
			// that exception is printed too.
			if (!photoFilePath.exists() && !photoFilePath.mkdirs()) {
				System.out.println("Unable to create external cache directory");
			}

			OutputStream os = null;
			try {
				os = new FileOutputStream(toFilePath + toFileName);
				// 读取输入流中的数据写入到输出流,每次写一个字节
				int ch = 0;
				while ((ch = in.read()) != -1) {
					os.write(ch);
					os.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {

					// If opening the output failed, os is still null here. The resulting
					// NullPointerException is caught by the handler below.
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 设置没有百分号的值
	 * 
	 * @param tObj
	 * @param aDouble
	 */
	public static void setTextValueNoBaiFenHao(TextView tObj, double aDouble) {
		// Negative values show in green as-is. Zero and positive values show in orange with a
		// leading "+": -1.5 shows "-1.5", 2 shows "+2.0" and 0 shows "+0.0".
		if (0 > aDouble) {
			tObj.setTextColor(android.graphics.Color.rgb(0, 168, 84));
			tObj.setText(aDouble + "");
		} else {
			tObj.setTextColor(android.graphics.Color.rgb(255, 102, 28));
			tObj.setText("+" + aDouble);
		}
	}

	/**
	 * 计算字符串出现次数
	 * @param text
	 * @param sub
	 * @return
	 */
	public static int countStr(String text, String sub) {
		int counter = 0;
		if (text.indexOf(sub) == -1) {
			return 0;
		} else if (text.indexOf(sub) != -1) {
			counter++;
			// This counts non-overlapping matches by recursing on the text after each match. For
			// example, "aaaa" with "aa" counts 2. An empty sub always matches at index 0 without
			// shortening the string, so the recursion never ends.
			counter += countStr(text.substring(text.indexOf(sub) + sub.length()), sub);
			return counter;
		}
		return 0;
	}

	/**
	 * 在特定路径写入内容
	 * @param strcontent
	 * @param strFilePath
	 * @throws Exception
	 */
	public static void WriteTxtFile(String strcontent, String strFilePath)
			throws Exception {
		// 每次写入时，都换行写
		String strContent = strcontent + "\n";
		// Appends one line in UTF-8 by seeking to the current end of the file. Unlike
		// saveToSDCard, it does not create missing parent folders. Failures are logged and
		// rethrown to the caller.
		try {
			File file = new File(strFilePath);
			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + strFilePath);
				file.createNewFile();
			}
			// 如果是非第一次写入则追加写入。
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(file.length());
				raf.write(strContent.getBytes("UTF-8"));
			} finally {
				raf.close();
			}
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File.");
			throw e;
		}
	}

	/**
	 * 在特点路径写入文件
	 * 
	 * @param content
	 * @param filename
	 * @throws Exception
	 */
	public static void saveToSDCard(String content, String filename)
			throws Exception {
		// Replaces the whole file content in UTF-8, creating parent folders first. For a bare file
		// name, getParentFile is null, and the resulting exception is logged and rethrown.
		try {
			File file = new File(filename);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + filename);
				file.createNewFile();
			}

			// FileOutputStream truncates an existing file, so earlier content is lost.
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(content.getBytes("UTF-8"));
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File.");
			throw e;
		}
	}

	/**
	 * 读取指定路径的文件内容
	 * @param strFilePath
	 * @return
	 */
	public static String ReadTxtFile(String strFilePath) {
		// Returns "" for a directory or a missing file. Every line gets a trailing "\n", so a file
		// without a final newline gains one, and "\r\n" endings become "\n". Bytes are decoded
		// with the platform default charset.
		String content = ""; // 文件内容字符串
		// 打开文件
		File file = new File(strFilePath);
		// 如果strFilePath是传递过来的参数，可以做一个非目录的判断
		if (file.isDirectory()) {
			Log.d("TestFile", "The File doesn't not exist.");
		} else {

			StringBuffer str = new StringBuffer();
			try {
				InputStream instream = new FileInputStream(file);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(
							instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line;
					try {
						// 分行读取
						while ((line = buffreader.readLine()) != null) {
							str.append(line).append("\n");
						}
					} finally {
						// Closing the reader closes the streams under it, also when a read fails.
						buffreader.close();
					}
					inputreader.close();
					instream.close();
				}
			} catch (java.io.FileNotFoundException e) {
				Log.d("TestFile", "The File doesn't not exist.");
			} catch (IOException e) {
				Log.d("TestFile", e.getMessage());
			}
			// On an IOException mid-read, the lines already appended are still returned.
			content = str.toString();

		}
		return content;
	}

	/**
	 * 获取存储可用空间大小
	 * @return
	 */
	public static long getAvailableInternalMemorySize() {
		// Measures the shared external storage directory despite the method name. The result is
		// available blocks times block size: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}

	/**
	 * 格式化文件容量
	 * @param fileS
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static String convertFileSize(long fileS) {// 转换文件大小
		// Picks the largest unit the size reaches. Above 100 units it drops the decimal: 1536
		// gives "1.5 KB", 150 × 1024 × 1024 gives "150 MB" and exactly 100 MB gives "100.0 MB".
		// String.format uses the default locale, so the decimal mark may be a comma.
		String fileSizeString = null;

		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;

		if (fileS >= gb) {
			fileSizeString = String.format("%.1f GB", (float) fileS / gb);
		} else if (fileS >= mb) {
			float f = (float) fileS / mb;
			fileSizeString = String.format(
					f > 100 ? "%.0f MB" : "%.1f MB", f);
		} else if (fileS >= kb) {
			float f = (float) fileS / kb;
			fileSizeString = String.format(
					f > 100 ? "%.0f KB" : "%.1f KB", f);
		} else {
			fileSizeString = String.format("%d B", fileS);
		}
		return fileSizeString;
	}

	/**
	 * 调试是否打印日志
	 * @param className
	 * @param info
	 */
	public static void printLog(String className, String info) {
		// Sd.IS_PRINT_LOG switches all output from this helper on or off.
		if (Sd.IS_PRINT_LOG) {
			Log.i(className, info);
		}
	}

	/**
	 * 保存日志信息
	 * 
	 * @param info
	 * @param con
	 */
	public static void saveLog(String info, Context con) {
		// The file is named by the formatted current date plus ".log". saveToSDCard overwrites, so
		// a later call with the same formatted date replaces the earlier log. Errors are printed,
		// not thrown.
		try {
			String nowDate = Sd.logDateFormat
					.format(Calendar.getInstance().getTime())
					+ ".log";
			String savePath = FileDataCommon.getInstance(con).getSavePath(
					Sd.ROM_LOG_FILE_PATH_AP)
					+ nowDate;
			MyTool.saveToSDCard(info, savePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Assembles a plain-text report of time, tag, device build data, app package and version,
	// config-derived properties and the exception's stack trace. It writes the report to a
	// date-named file. A null context only logs. Every failure is printed and swallowed so that
	// error reporting cannot itself throw.
	public static void saveExceptionLog(Context con, String logTipStr, Exception e) {
		if (con == null) {
			MyTool.printLog("saveExceptionLog", "========================context is null.");
		}else{
			try {

				// 存储日志到
				StringBuffer sb = new StringBuffer();
				sb.append("日志保存时间：" + Sd.logDateFormat.format(Calendar.getInstance().getTime()));
				sb.append("\r\n");
				sb.append("日志标签：" + logTipStr);
				sb.append("\r\n");
				sb.append("手机型号：" + android.os.Build.MODEL);

				sb.append("\r\n");
				sb.append("手机OS信息：" + android.os.Build.VERSION.RELEASE);
				sb.append("\r\n");
				sb.append("手机安卓版本：" + android.os.Build.VERSION.SDK_INT);
				sb.append("\r\n");
				if (con != null) {
					PackageManager pmanager = con.getPackageManager();
					PackageInfo info = pmanager.getPackageInfo(
							con.getPackageName(), 0);

					sb.append("App包名：" + info.packageName);
					sb.append("\r\n");

					sb.append("App版本：" + info.versionName);
					sb.append("\r\n");

					if(config == null){
						config = OTAConfig.getInstance(con);
					}

					sb.append("ODM信息：" + config.getOtaOdmInfo());
					sb.append("\r\n");

					sb.append("SunOTA-phoneModel：" + RootTool.getProp(config.getDeviceModel()));
					sb.append("\r\n");
					sb.append("SunOTA-currVersion：" + RootTool.getProp(config.getRomVersion()));
					sb.append("\r\n");
					sb.append("SunOTA-romSeries：" + RootTool.getProp(config.getRomSeries()));
					sb.append("\r\n");
					sb.append("SunOTA-userNo：" + RootTool.getProp(config.getRomDeveloper()));
					sb.append("\r\n");
				}

				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				// printStackTrace writes into the StringWriter, which turns the full trace,
				// including causes, into text for the report.
				e.printStackTrace(printWriter);
				
				sb.append("日志详细信息：");
				sb.append("\r\n");
				sb.append("--------------------------------");
				sb.append("\r\n");
				sb.append(result.toString());
				sb.append("--------------------------------");
				sb.append("\r\n");
				sb.append("【温馨提示：本日志文件为SunOTA出现错误时自动生成，"
						+ "如果您在使用SunOTA的过程中遇到错误，可以将对应LOG发送给开发者，"
						+ "以便帮助我们更好的解决问题。"
						+ "日志文件中可能会包含某些保密信息和您的私人信息，请您保管好日志文件，"
						+ "切勿泄露给他人。】");
				sb.append("\r\n");

				String nowDate = Sd.logDateFormat
						.format(Calendar.getInstance().getTime())
						+ ".log";
				// Unlike saveLog, this path passes only the file name to getSavePath, without the
				// ROM log folder constant.
				String savePath = FileDataCommon.getInstance(con).getSavePath(nowDate);
				MyTool.saveToSDCard(sb.toString(), savePath);
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
			} catch (ExceptionInInitializerError e3) {
				e3.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}
	}

	// True when the display build id contains the marker text. The lowercase comparison makes the
	// match case-insensitive. An empty or missing id gives false.
	public static boolean isMeizuFlymeOS() {

		/* 获取系统显示版本号 */
		String MEIZU_FLYME_OS_FLAG = MyTool.getSystemProperty(
				"ro.build.display.id", "");

		/* 若MEIZU_FLYME_OS_FLAG变量为空字符串或是null则为false，否则魅族手机为true */
		return (TextUtils.isEmpty(MEIZU_FLYME_OS_FLAG) ? false
				: (MEIZU_FLYME_OS_FLAG.contains("flyme") || MEIZU_FLYME_OS_FLAG
						.toLowerCase().contains("flyme")));
	}

	@SuppressLint("DefaultLocale")
	private static String getSystemProperty(String propName, String defaultVal) {
		String value = null;
		try {
			Class<?> clz = Class.forName("android.os.SystemProperties");
			Method get = clz.getMethod("get", String.class, String.class);
			value = (String) get.invoke(clz, propName, defaultVal);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
		}
		return value;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @param info
	 * @return
	 */
	public static String createHtmlContext(String info) {
		// Returns null for null or empty input. Otherwise it wraps info in a small HTML page with
		// viewport and UTF-8 meta tags. Only "\r\n" pairs become <br/>, and info is inserted
		// unescaped, so any markup in it renders as HTML.
		String context = null;
		if (!isEmpty(info)) {
			StringBuffer sb = new StringBuffer();
			sb.append("<!DOCTYPE html>");
			sb.append("\r\n");
			sb.append("<html>");
			sb.append("\r\n");
			sb.append("<head>");
			sb.append("<title>升级日志</title><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta http-equiv='content-type' content='text/html; charset=UTF-8'><meta name='author' content='SunOTA'>");
			sb.append("<style type='text/css'>");
			sb.append(".title{font-size: 14px;color: #5C5C5C;font-weight: bold;}");
			sb.append(".text{font-size: 14px;color: #8F8F8F;}");
			sb.append("</style>");
			sb.append("</head>");
			sb.append("\r\n");
			sb.append("<body>");
			sb.append("\r\n");

			sb.append(info.replaceAll("\r\n", "<br/>"));

			sb.append("\r\n");
			sb.append("</body>");
			sb.append("\r\n");
			sb.append("</html>");
			context = sb.toString();
		}
		return context;
	}

	/**
	 * 复制指定语句
	 * @param contentStr
	 * @param con
	 */
	public static void copy(String contentStr, Context con) {
		ClipboardManager cmb = (ClipboardManager) con
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Before Honeycomb the older setText call is used. Later versions store a labelled
		// plain-text ClipData.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			cmb.setText(contentStr);
		} else {
			ClipData clip = ClipData.newPlainText("SunPay", contentStr);
			cmb.setPrimaryClip(clip);
		}
	}

	/**
	 * 粘贴剪切板的内容
	 * @param con
	 * @return
	 */
	public static String paste(Context con) {
		ClipboardManager cmb = (ClipboardManager) con
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// getText is null when the clipboard holds no text, which gives "".
		return cmb.getText() == null ? "" : cmb.getText().toString().trim();
	}

	/**算百分比
	 * @param curr
	 * @param total
	 */
	public static String baiFenBi(double curr, double total) {
		// The "0%" pattern multiplies by 100 and, with one fraction digit allowed and HALF_UP
		// rounding, curr 1 and total 3 give "33.3%". This text goes only to standard output.
		DecimalFormat df = new DecimalFormat("0%");
		df.setMaximumFractionDigits(1);
		df.setRoundingMode(java.math.RoundingMode.HALF_UP);
		double accuracy_num = curr * 1.0 / total * 1.0;
		System.out.println(df.format(accuracy_num));
		return null;
	}

	/**获取指定文件
	 * @param fileName
	 * @param con
	 * @return
	 */
	public static String getFromAssets(String fileName, Context con) {
		// Lines are concatenated with no separator, so line breaks in the asset are lost. On any
		// error, the text read so far, possibly "", is returned.
		String result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(con
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null)
				result += line;
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 加载网页
	 * @param con
	 * @param urlAddress
	 * @param needShare
	 */
	public static void openSunWeb(Context con, String urlAddress,
			boolean needShare) {
		// Opens MyWebPage with the URL and a "1"/"0" share flag in the extras. A failure to start
		// is written to the exception log and shown as a toast.
		try {
			Intent it = new Intent(con, MyWebPage.class);
			Bundle bundle = new Bundle();
			bundle.putString(Sd.SUN_WEB_URL_NAME, urlAddress);
			bundle.putString(Sd.SUN_WEB_SET_SHARE_NAME, needShare ? "1" : "0");
			it.putExtras(bundle);
			con.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			MyTool.saveExceptionLog(con, "MyTool-openSunWeb", e);
			MyTool.ToastTip(con, con.getString(R.string.program_exception_e2));
		}
	}

	/**
	 * 加载网页
	 * @param con
	 * @param urlAddress
	 * @param needShare
	 * @param needMenu
	 */
	public static void openSunWeb2(Context con, String urlAddress,
			boolean needShare, boolean needMenu) {
		try {
			Intent it = new Intent(con, MyWebPage.class);
			Bundle bundle = new Bundle();
			bundle.putString(Sd.SUN_WEB_URL_NAME, urlAddress);
			bundle.putString(Sd.SUN_WEB_SET_SHARE_NAME, needShare ? "1" : "0");
			bundle.putString(Sd.SUN_WEB_SET_OPEN_MORE_MENU, needMenu ? "1" : "0");
			// The URL is put both directly and inside the bundle under the same key with the same
			// value. putExtras merges them, so one entry remains.
			it.putExtra(Sd.SUN_WEB_URL_NAME, urlAddress);
			it.putExtras(bundle);
			con.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			// Uses the same log tag as openSunWeb, so logs from the two methods cannot be told
			// apart by tag.
			MyTool.saveExceptionLog(con, "MyTool-openSunWeb", e);
			MyTool.ToastTip(con, con.getString(R.string.program_exception_e2));
		}
	}

	/**
	 * 加载toast提示
	 * @param context
	 * @param text
	 */
	public static void ToastTip(Context context, String text) {
		// A null context does nothing, and errors from ToastUtil are printed, not thrown.
		if (context != null) {
			try {
				ToastUtil.show(context, text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void ToastTip(Context context, int txetId) {
		if (context != null) {
			try {
				ToastUtil.show(context, context.getString(txetId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Uses the same ToastUtil.show call as ToastTip, so the duration does not differ here.
	public static void ToastLongTip(Context context, int txetId) {
		if (context != null) {
			try {
				ToastUtil.show(context, context.getString(txetId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 进入指定activity
	 * @param context
	 * @param fullClassName
	 */
	public static void goActivity(Context context, String fullClassName) {
		// Resolves fullClassName inside the given context's package. REORDER_TO_FRONT brings an
		// existing instance forward instead of creating another. Start failures, such as a
		// non-activity context without a new-task flag, are caught and printed.
		try {
			Intent intent = new Intent();
			intent.setClassName(context, fullClassName);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**进入指定软件
	 * @param context
	 * @param packeageName
	 * @param fullClassName
	 */
	public static void goApp(Context context, String packeageName,
			String fullClassName) {
		try {

			// Sets an explicit component on another package together with ACTION_VIEW. A missing
			// or unexported target throws, and the exception is only printed.
			Intent mIntent = new Intent();
			ComponentName comp = new ComponentName(packeageName, fullClassName);
			mIntent.setComponent(comp);
			mIntent.setAction(Intent.ACTION_VIEW);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否属于本应用的链接
	 * @param url
	 * @return
	 */
	public static boolean isSunWebUrl(String url) {
		// Prefix match against a fixed host list. Some hosts are listed only for http, so their
		// https links return false. Null returns false.
		if (url != null) {
			if (url.startsWith("http://cdn-one.example")
					|| url.startsWith("https://cdn-one.example")
					|| url.startsWith("http://files-two.example")
					|| url.startsWith("http://files-three.example")
					|| url.startsWith("https://files-three.example")
					|| url.startsWith("http://portal-four.example")
					|| url.startsWith("https://portal-four.example")
					|| url.startsWith("http://portal-five.example")
					|| url.startsWith("https://portal-five.example")) {
				return true;
			}
		}
		return false;
	}

	public static Map<String, String> getCookieMap(String strCookie) {
		// Splits on ";" and then on the first "=" only. "a=1; b=x=y; c" gives a→"1", b→"x=y",
		// c→"". A repeated key keeps the last value. A null strCookie throws.
		Map<String, String> CookieContiner = new HashMap<String, String>();
		String[] cookievalues = strCookie.split(";");
		for (int j = 0; j < cookievalues.length; j++) {
			String[] keyPair = cookievalues[j].split("=", 2);
			String key = keyPair[0].trim();
			String val = (keyPair.length > 1) ? keyPair[1].trim() : "";
			CookieContiner.put(key, val);
		}
		return CookieContiner;
	}

	// The first successful call fixes the cached manager. Third-party cookies are enabled only for
	// the WebView passed then, and only on API levels above KITKAT_WATCH. Later callers receive
	// the cache without their WebView being configured.
	public static CookieManager getCookieManager(WebView webView){
		if(cookieManager != null){
			return cookieManager;
		}
		try {
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cookieManager;
	}

	/**
	 * 显示alertdialog
	 * 
	 * @param con
	 * @param type
	 * @param contentStr
	 */
	public static void showAltDialog(Context con, int type, String contentStr) {
		// Skips finishing activities. A context that is not an Activity fails the cast, which is
		// caught, and the dialog is still attempted. Type 1 is warning, 2 error, 3 success with
		// its own title, and any other value a normal dialog.
		if (con != null) {
			try {
				Activity activity = (Activity) con;
				if(activity != null && activity.isFinishing()){
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SweetAlertDialog pDialog = null;
				if (1 == type) {
					pDialog = new SweetAlertDialog(con,
							SweetAlertDialog.WARNING_TYPE);
					pDialog.setTitleText(con.getString(R.string.tip));
				} else if (2 == type) {
					pDialog = new SweetAlertDialog(con,
							SweetAlertDialog.ERROR_TYPE);
					pDialog.setTitleText(con.getString(R.string.tip));
				} else if (3 == type) {
					pDialog = new SweetAlertDialog(con,
							SweetAlertDialog.SUCCESS_TYPE);
					pDialog.setTitleText(con.getString(R.string.succeed_tip));
				} else {
					pDialog = new SweetAlertDialog(con,
							SweetAlertDialog.NORMAL_TYPE);
					pDialog.setTitleText(con.getString(R.string.tip));
				}
				pDialog.setConfirmText(con.getString(R.string.ok));
				pDialog.setContentText(contentStr);
				pDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * 取消指定定时任务
	 * 
	 * @param con
	 */
	public static void cancelAlarms(Context con) {
		try {
			Intent intent = new Intent(con, OnAlarmReceiver.class);
			// Request code 0, flags 0 and the same explicit intent match the PendingIntent from
			// addAlarms. That match is what lets cancel find the alarm, so both methods must
			// change together.
			PendingIntent pi = PendingIntent.getBroadcast(con, 0, intent, 0);
			AlarmManager mgr = (AlarmManager) con
					.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(pi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 新增的定时任务
	 * 
	 * @param con
	 * @param timeLength
	 */
	public static void addAlarms(Context con, long timeLength) {
		try {
			AlarmManager mgr = (AlarmManager) con
					.getSystemService(Context.ALARM_SERVICE);
			Intent in = new Intent(con, OnAlarmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(con, 0, in, 0);
			// Wakes the device first 60,000 ms after now, then every timeLength ms on the
			// elapsed-time clock. Because the PendingIntent matches, a new call replaces the
			// earlier schedule.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 1000 * 60, timeLength, pi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 计算App大小的函数
	 * @param appSize
	 * @return
	 */
	public static CharSequence getAppSize(long appSize){
		// Zero or negative gives "0M". Otherwise the result uses up to two decimals in the largest
		// unit reached: 1536 gives "1.5K", 3,670,016 gives "3.5M" and 500 gives "500B". M and K
		// results are StringBuilders, while the B case is a String.
		if (appSize <= 0){
			return "0M";
		}
		if (appSize >= MB_2_BYTE) {
			return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) appSize / MB_2_BYTE)).append("M");
		}
		if (appSize >= KB_2_BYTE) {
			return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) appSize / KB_2_BYTE)).append("K");
		}
		return new StringBuilder(String.valueOf(appSize)).append("B").toString();
	}
	
	/**
	 * 计算手机是否处于锁屏状态
	 * @param con
	 * @return
	 */
	public static final boolean isScreenOn(Context con) { 
        // Returns isKeyguardLocked, so true means the keyguard is locked, not that the screen is
        // on.
        KeyguardManager kgm = (KeyguardManager)con.getSystemService(Context.KEYGUARD_SERVICE); 
        return kgm.isKeyguardLocked();
    } 
	
	/**
	 * 判断之间等差多少天
	 * @param s1
	 * @param s2
	 * @return 
	 * int
	 */
	public static int daysBetween(String s1, String s2) throws ParseException
	{
		// Both strings are parsed with Sd.dateFormatForDate. The millisecond gap is divided by
		// 86,400,000 and truncated toward zero, and the result is negative when s2 is earlier. A
		// span crossing a daylight-saving shift can fall an hour short and truncate to one day
		// less.
		Calendar d1 = Calendar.getInstance();
		Calendar d2 = Calendar.getInstance();

		d1.setTime(Sd.dateFormatForDate.parse(s1));
		long time1 = d1.getTimeInMillis();
		d2.setTime(Sd.dateFormatForDate.parse(s2));
		long time2 = d2.getTimeInMillis();
		long between_days = (time2 - time1) / (1000 * 3600 * 24);

		return Integer.parseInt(String.valueOf(between_days));
	}
	
	// The config value is passed to RootTool.getProp, and the result is cached for the life of the
	// process.
	public static String getSunOTAPhoneModel(Context con) {
		if (phoneModel == null) {
			if(config == null){
				config = OTAConfig.getInstance(con);
			}
			phoneModel = RootTool.getProp(config.getDeviceModel());
		}
		return phoneModel;
	}

	// Same lazy pattern as the phone model, reading the ROM version key from config.
	public static String getSunOTACurrVersion(Context con) {
		if (currVersion == null) {
			if(config == null){
				config = OTAConfig.getInstance(con);
			}
			currVersion = RootTool.getProp(config.getRomVersion());
		}
		return currVersion;
	}

	// Same lazy pattern, reading the ROM series key from config.
	public static String getSunOTARomSeries(Context con) {
		if (romSeries == null) {
			if(config == null){
				config = OTAConfig.getInstance(con);
			}
			romSeries = RootTool.getProp(config.getRomSeries());
		}
		return romSeries;
	}

	// Same lazy pattern, reading the integer ROM version key from config.
	public static String getSunOTARomIntVersion(Context con) {
		if (romIntVersion == null) {
			if(config == null){
				config = OTAConfig.getInstance(con);
			}
			romIntVersion = RootTool.getProp(config.getRomIntVersion());
		}
		return romIntVersion;
	}

	// Same lazy pattern, reading the ROM developer key from config.
	public static String getSunOTARomDeveloper(Context con) {
		if (romDeveloper == null) {
			if(config == null){
				config = OTAConfig.getInstance(con);
			}
			romDeveloper = RootTool.getProp(config.getRomDeveloper());
		}
		return romDeveloper;
	}
	
	/**
	 * 获取查询官方OTA的地址
	 * @return
	 */
	public static String getOfficialOTAUrl(Context con) {
		// For models outside the checked list, the URL is only host plus path. For listed models
		// it adds the encoded official version, a device id (the customised IMEI if set, else the
		// device IMEI) and the encoded OTA model property. If any step throws, the field stays
		// null and the URL is rebuilt on the next call.
		if(QUERY_OFFICIAL_OTA_URL == null){
			StringBuffer sb = new StringBuffer();
			try {
				if(config == null){
					config = OTAConfig.getInstance(con);
				}
				sb.append(config.getOtaHost()).append(Sd.GET_OFFICIAL_OTA_URL);
				String model = Build.MODEL;
				if (model.contains("ZUK") || model.contains("Moto") || model.contains("Motorola")) {
					// Depends on getOfficialVersion, whose null result makes the encode step fail
					// and leaves the URL unbuilt.
					sb.append("?curfirmwarever=").append(URLEncoder.encode(Sd.enc.encode(MyTool.getOfficialVersion(con)), "UTF-8")).append("&deviceid=");
					String imei = AppConfig.getCustomizeIMEI(con);
					if(MyTool.isEmpty(imei)){
						sb.append(Sd.enc.encode(MyTool.getIMEI(con)));
					}else{
						sb.append(Sd.enc.encode(imei));
					}
					sb.append("&devicemodel=").append(URLEncoder.encode(Sd.enc.encode(RootTool.getProp("ro.product.ota.model")), "UTF-8"));
				}
				QUERY_OFFICIAL_OTA_URL = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
		return QUERY_OFFICIAL_OTA_URL;
	}

	/**
	 * 获取宣传的版本信息
	 * @param con
	 * @return
     */
	public static String getOfficialVersion(Context con){
		// Only listed models parse the file. Others return null every time without caching.
		if(OFFICIAL_OTA_VERSION != null){
			return OFFICIAL_OTA_VERSION;
		}
		try {
			String model = Build.MODEL;
			if (model.contains("ZUK") || model.contains("Moto") || model.contains("Motorola")) {
				String versionFilePath = "/system/etc/version.conf";
				BufferedReader reader = null;
				try {
					FileReader fileReader = new FileReader(versionFilePath);
					reader = new BufferedReader(fileReader, 8192);
					StringBuffer sb = new StringBuffer();
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					String[]  versionArray = sb.toString().split(",");
					// The file is read as one line with no separators, then split on commas. Index
					// 3 is tried first and index 6 is used when index 3 is empty or lacks "ZUI".
					// Index 6 is taken only when it exists, so an array of exactly six entries keeps
					// index 3, and an array of four or fewer throws here and leaves the cached
					// value null.
					String version = versionArray[3];
					if(MyTool.isEmpty(version) || !version.contains("ZUI")){
						if(versionArray.length > 6){
							version = versionArray[6];
						}
					}
					// Removes every occurrence of the words "operating" and "branch" before
					// caching.
					OFFICIAL_OTA_VERSION = version.replaceAll("operating|branch", "");
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				// Reached only for failures outside the inner file handling. The toast is wrapped
				// so that it cannot throw.
				MyTool.ToastTip(con, R.string.get_official_version_error);
			}catch(Exception e2){

			}
		}
		return OFFICIAL_OTA_VERSION;
	}

	// Parses the same file and entries as getOfficialVersion, then keeps the text from the first
	// marker onward. When the marker is absent, indexOf gives -1, substring throws, and the cached
	// value stays null.
	public static String getOfficialShowVersion(Context con){
		if(OFFICIAL_SHOW_VERSION != null){
			return OFFICIAL_SHOW_VERSION;
		}
		try {
			String model = Build.MODEL;
			if (model.contains("ZUK") || model.contains("Moto") || model.contains("Motorola")) {
				String versionFilePath = "/system/etc/version.conf";
				BufferedReader reader = null;
				try {
					FileReader fileReader = new FileReader(versionFilePath);
					reader = new BufferedReader(fileReader, 8192);
					StringBuffer sb = new StringBuffer();
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					String[]  versionArray = sb.toString().split(",");
					String version = versionArray[3];
					if(MyTool.isEmpty(version) || !version.contains("ZUI")){
						if(versionArray.length > 6){
							version = versionArray[6];
						}
					}
					version = version.replaceAll("operating|branch", "");
					OFFICIAL_SHOW_VERSION = version.substring(version.indexOf("ZUI"));
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				MyTool.ToastTip(con, R.string.get_official_version_error);
			}catch(Exception e2){

			}
		}
		return OFFICIAL_SHOW_VERSION;
	}

	// Copies an asset to saveFile in 2048-byte chunks, creating parent folders and overwriting any
	// existing file. Errors propagate to the caller. Both streams are closed in finally, and close
	// failures are ignored.
	public static void saveAssetsFile(Context con, String assertFilePath, File saveFile) throws Exception{
		InputStream is = null;
		FileOutputStream fos = null;
		try{
			is = con.getAssets().open(assertFilePath);
			if(is == null){
				throw new Exception("读取Assets文件流为空！");
			}
			if (!saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(saveFile);
			byte[] buffer = new byte[2048];
			int len = -1;
			while((len = is.read(buffer)) != -1){
				fos.write(buffer, 0, len);
			}
			fos.flush();
		}catch(Exception e){
			throw e;
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (Exception ee) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ee) {

				}
			}
		}
	}
}
