/*
 * Central holder of shared constants and a few mutable static values: relative server endpoint
 * paths, request parameter names and result codes, on-device folder and file paths built by
 * concatenation, notification and permission request ids, reboot command strings, and shared
 * helper instances (Random, RandomColor, date formatters, an EncTool). Nothing here has methods;
 * every value is set when the class is first loaded, including CURR_SDK_INT, which is read once
 * from Build.VERSION. Non-final fields such as IS_PRINT_LOG, sunWeiBoWebUrl and the developer
 * fields are global mutable state that any caller can overwrite.
 */
package com.lanlera.liulei.util;

import android.os.Build;

import com.sun.lzyzsd.randomcolor.RandomColor;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/**
 * 取用常量
 * 
 */
public class Sd {

	/**
	 * Non-final and false by default, so it stays false unless some caller assigns it at run time.
	 */
	public static boolean IS_PRINT_LOG = false;

	/* ***********************************************************************
	 * 信息密钥
	 * ************************************************************************
	 */

	/* 后台使用的那个密钥 */
	public static final String ROM_ENC_TAG = "ROM_ENC_TAG_PLACEHOLDER";
	/**
	 * String constants grouped under the key section; each is a compile-time constant and is
	 * inlined into any class that reads it.
	 */
	public static final String masterPassword = "MASTER_PASSWORD_PLACEHOLDER";// 主密码
	/**
	 * 如果想自行修改 建议修改此密钥
	 */
	public static final String SUN_ROM_PASSWORD_RANDOM_WORD = "ROM_PASSWORD_RANDOM_WORD_PLACEHOLDER";
	/**
	 * rom文件名加密标记
	 */
	public static String ENC_FILE_START = "enc_";
	/**
	 * Suffix paired with ENC_FILE_START above; both are non-final, so every reader sees whatever
	 * value was last assigned.
	 */
	public static String TEMP_FILE_POINT = ".temp";
	/**
	 * A single EncTool is built at class load with this key and shared by every caller through
	 * this field.
	 */
	public static final EncTool enc = new EncTool("ENC_KEY_PLACEHOLDER");

	/* ***********************************************************************
	 * 网络地址
	 * ************************************************************************
	 */
	public static final String CHANG_YAN_DEFAULT_SID = "1195855890";
	public static final String LOCAL_SOURCE_URL = "http://localhost";
	/** webView加载 */
	public static final String DEFAULT_HTML_FILE_PATH = "file:///android_asset/html/default.html";
	/** 404页面 */
	public static final String HTML_404_FILE_PATH = "file:///android_asset/html/404.html?sunurl=";
	/** Error页面 */
	public static final String HTML_ERROR_FILE_PATH = "file:///android_asset/html/error.htm?sunurl=";

	/**
	 * Web link to a shop item page; the next field is the matching app-scheme link to the same
	 * item id, so a caller can pick either form.
	 */
	public static String shopUrl = "https://item.taobao.com/item.htm?spm=a1z10.5-c.w4002-11413291051.28.492bae13Ox3uOu&id=556708911073";
	/**
	 * Same item id as shopUrl, written in the app's own URL scheme with URL-encoded extra
	 * parameters.
	 */
	public static String shopAppUrl = "taobao://h5.m.taobao.com/awp/core/detail.htm?spm=0.0.0.0&id=556708911073&point=%7B%22from%22%3A%22h5%22%2C%22url%22%3A%22http%3A%2F%2Fshop131259851.m.taobao.com%2F%22%2C%22h5_uid%22%3A%22aJHIDrhLh0cCAYYbRtrrS3Ut%22%2C%22uaPoint%22%3A%22Mozilla%2F5.0%2520(Linux%3B%2520Android%25205.0.1%3B%2520SM-N9109W%2520Build%2FLRX22C%3B%2520wv)%2520AppleWebKit%2F537.36%2520(KHTML%2C%2520like%2520Gecko)%2520Version%2F4.0%2520Chrome%2F43.0.2357.121%2520Mobile%2520Safari%2F537.36%2520Rong%2F2.0%22%7D";
	
	/**
	 * Second item link pair, same web and app-scheme pattern as shopUrl and shopAppUrl, for a
	 * different item id.
	 */
	public static String payCardshopUrl = "https://item.taobao.com/item.htm?spm=0.0.0.0.QxwZqH&id=555576417845";
	/**
	 * App-scheme form of payCardshopUrl, with the same encoded extra parameters as shopAppUrl.
	 */
	public static String payCardshopAppUrl = "taobao://h5.m.taobao.com/awp/core/detail.htm?spm=0.0.0.0&id=555576417845&point=%7B%22from%22%3A%22h5%22%2C%22url%22%3A%22http%3A%2F%2Fshop131259851.m.taobao.com%2F%22%2C%22h5_uid%22%3A%22aJHIDrhLh0cCAYYbRtrrS3Ut%22%2C%22uaPoint%22%3A%22Mozilla%2F5.0%2520(Linux%3B%2520Android%25205.0.1%3B%2520SM-N9109W%2520Build%2FLRX22C%3B%2520wv)%2520AppleWebKit%2F537.36%2520(KHTML%2C%2520like%2520Gecko)%2520Version%2F4.0%2520Chrome%2F43.0.2357.121%2520Mobile%2520Safari%2F537.36%2520Rong%2F2.0%22%7D";

	/**
	 * Null until assigned at run time; readers must handle the null case.
	 */
	public static String sunWeiBoWebUrl = null;
	/**
	 * 日志信息 - 用户交互轨迹
	 */
	public static final String SUN_GUIDE_FILE_NAME = "userGuideLog.json";

	/**
	 * Starts empty and is non-final, so its content is whatever was last assigned.
	 */
	public static String DEBUG_LINKS_TEMP = "";

	/* ***********************************************************************
	 * 无普X开发者类的网络提交数据
	 * ************************************************************************
	 */

	public static final String CHECK_APP_LASTVER_URL = "ota/get-latest-app-info.serv";
	/**
	 * Endpoint paths carry no leading slash and no host, so they are relative to whatever base
	 * address a caller prepends.
	 */
	public static final String QUERY_DEVELOPER_INFO_URL_TWO = "ota/queryDeveloperByID2.serv";

	/* ***********************************************************************
	 * 更新部分网络提交数据
	 * ************************************************************************
	 */

	public static final String CODE_OTHER = "203";

	/* ***********************************************************************
	 * 更新部分网络提交数据-网络获取通告-配置信息
	 * ************************************************************************
	 */
	/** 获取配置文件信息 */
	public static final String commConfig_URL = "ota/get_comm_par.serv?codeVersion=3";
	/** 官方推送 */
	public static final String GET_OFFICIAL_OTA_URL = "ota/get-official-ota.serv";
	/** mx赞赏 */
	public static final String QUERY_MONEY_MX_URL = "user/aqueryUserDoMoneyList.serv";
	/** Code版本 */
	public static final String CODE_VERSION = "codeVersion";
	/**
	 * Parameter name, next to CODE_VERSION, for a second version field sent with requests.
	 */
	public static final String LINK_CODE_VERSION = "linkCode";
	/**
	 * Value "3" matches the codeVersion=3 already written into commConfig_URL.
	 */
	public static final String OTA_REQUEST_NET_CODE_VERSION = "3";
	/**
	 * Value sent under the header named by OTA_REQUEST_NET_REFERER_NAME.
	 */
	public static final String OTA_REQUEST_NET_REFERER = "http://ota-site.example/ota/README-zh.md";
	/**
	 * Header name for the referer value on the line above; the two form one name and value pair.
	 */
	public static final String OTA_REQUEST_NET_REFERER_NAME = "referer";

	/* ***********************************************************************
	 * 更新部分网络提交数据-选择服务器-动态获取最新链接地址
	 * ************************************************************************
	 */
	/** 选择服务器 */
	public final static String GET_OTA_INFO_URL = "ota/get-ota-info.serv";

	/* ***********************************************************************
	 * 更新部分网络提交数据-开发者更新记录/更新记录(2个)
	 * ************************************************************************
	 */
	/** 获取开发者更新日志 ?入参 {@see romNo} */
	public static final String upgradeLog_URL = "ota/upgradeLog.serv?romNo=";
	/** 获取总体更新日志 */
	public static final String SHOW_UPDATE_LOG_URL = "ota/updateLog.serv";

	/* ***********************************************************************
	 * 更新部分网络提交数据-核对Rom获取链接
	 * ************************************************************************
	 */
	public static final String QUERY_DOWNLOAD_ROM_LINKS = "ota/get-rom-links.serv";

	/*服务器类型（——Tap分界线——）*/
	public static final String ROM_TYPE_3 = "3";

	/**
	 * String flags "N" and "Y" for yes/no fields exchanged as text rather than booleans.
	 */
	public static final String N = "N";
	public static final String Y = "Y";

	/* ***********************************************************************
	 * 网络更新ROM
	 * ************************************************************************
	 */
	/** 下载ROM */
	public static final String DOWNLOAD_ROM_URL = "ota/downloadRom.serv";

	/* ***********************************************************************
	 * 漫天会员内容显示
	 * ************************************************************************
	 */
	/** 下载APP */
	public static final String DOWNLOAD_APP_URL = "ota/downloadApk.serv";
	/** 漫天会员(到期日) */
	public static final String selectUserExisted_URL = "user/selectUserExisted.serv";
	/** 个人信息*/
	public static final String queryUserPhoto = "user/aqueryUserPhoto.serv";
	/**
	 * Upload endpoint kept next to queryUserPhoto; upload_user_pic further down is a second,
	 * separate upload path.
	 */
	public static final String qcloud_upload_user_pic = "user/qcloud_aupload_user_pic.serv";

	/* ***********************************************************************
	 * 移动客户端、服务端的用户登录、用户注册接口
	 * ************************************************************************
	 */
	/** 登录 */
	public static final String userLoginForAndroid_URL = "user/alogin.serv";


	/* ***********************************************************************
	 * 资源类内容
	 * ************************************************************************
	 */
	/** 设置检查 */
	public static final String CHECK_SYSTEM_UPDATE_TOP = "Top";
	/**
	 * Position labels paired with CHECK_SYSTEM_UPDATE_TOP, as plain strings.
	 */
	public static final String CHECK_SYSTEM_UPDATE_CNETER = "Center";

	/**历史版本获取地址*/
	public static final String history_ver_URL = "ota/queryRomHistoryList.serv";

	/**
	 * Relative folder without a leading slash; callers must join it to a storage root before use.
	 */
	public static final String ROM_HTML_SAVE_PATH = ".SunOTA/htmls";
	/**
	 * Ends with a separator, so a file name is appended directly, e.g. ROM_HTML_FILE_PATH_AP +
	 * USER_FEEDBACK_HTNML_URL gives ".SunOTA/htmls/userFeedback.html" where the separator is "/".
	 */
	public static final String ROM_HTML_FILE_PATH_AP = ROM_HTML_SAVE_PATH + File.separator;


	/**
	 * Bare file name, with no folder, meant to be joined to a folder prefix such as
	 * ROM_HTML_FILE_PATH_AP.
	 */
	public static final String USER_FEEDBACK_HTNML_URL = "userFeedback.html";


	/* ***********************************************************************
	 * RANDOM常量
	 * ************************************************************************
	 */
	public static final Random rand = new Random();

	/* ***********************************************************************
	 * WEB常用常量
	 * ************************************************************************
	 */
	public static final String SUN_WEB_URL_NAME = "urlAddress";
	/** 连接是否能分享 */
	public static final String SUN_WEB_SET_SHARE_NAME = "isSupportShare";
	/**
	 * Extra key names for page options; each string is the name of a flag, not its value.
	 */
	public static final String SUN_WEB_SET_OPEN_CHANGYAN = "isOpenChangYan";
	/** 连接是否能下载html */
	public static final String SUN_WEB_SET_DOWNLOA_HTML_NAME = "isDownloadHtml";
	/** 连接是否有分享下拉 */
	public static final String SUN_WEB_SET_OPEN_MORE_MENU = "isMoreMenu";

	/* ***********************************************************************
	 * 文件保存地址
	 * ************************************************************************
	 */
	/** rom保存路径 */
	public static final String ROM_SAVE_PATH = ".SunOTA/rom";
	/**
	 * Resolves to ".SunOTA/rom/romInfo.json" with "/" as separator, inside the same relative
	 * folder as the downloaded package.
	 */
	public static final String ROM_LOG_INFO_FILE_PATH_AP = ROM_SAVE_PATH + File.separator + "romInfo.json";
	/** 文件log保存路径 */
	public static final String LOG_SAVE_PATH = ".SunOTA/log";
	/**
	 * Trailing separator lets a log file name be appended directly to the log folder.
	 */
	public static final String ROM_LOG_FILE_PATH_AP = LOG_SAVE_PATH + File.separator;
	/** 升级包名称 */
	public static final String ROM_SAVE_FILENAME = "updata.zip";

	/** 用户头像保存路径 */
	public static final String USER_PHOTO_SAVE_PATH = ".SunOTA/userPic";
	/** 用户头像保存名称 */
	public static final String USER_PHOTO_FILE_SAVE_NAME = "user.png";
	/** 用户头像文件位置 */
	public static final String userPicFilePath_AP = USER_PHOTO_SAVE_PATH + File.separator + USER_PHOTO_FILE_SAVE_NAME;
	/**
	 * Plain key string used as a name, not a path.
	 */
	public static final String SYSTEM_APP_ODM_INFO = "systemApp";
	/** 用户默认头像链接 */
	public static final String DEFAULT_USER_LOCAL_PHOTO_URL = "sun_icon_default.png";

	/* ***********************************************************************
	 * 开发者信息
	 * ************************************************************************
	 */
	public static String developerQQ = null;
	/**
	 * Null until filled at run time, like developerQQ and developerWeiBo.
	 */
	public static String developerName = null;
	/**
	 * Mutable and null by default, so readers must check before use.
	 */
	public static String developerWeiBo = null;
	/**
	 * Fixed account name, unlike the mutable developer fields above it.
	 */
	public static final String SUNNY_WEIBO = "example_weibo_user";

	/* ***********************************************************************
	 * Notification常量
	 * ************************************************************************
	 */
	/**
	 * 通知 - 主页检查更新
	 */
	public static final int HAVA_UPDATE_NOTIFICATION_ID = 0X90;
	/**
	 * 通知 - ROM下载
	 */
	public static final int ROM_DOWNLOAD_NOTIFICATION_ID = 0X86;

	/* ***********************************************************************
	 * 文件夹路径保存
	 * ************************************************************************
	 */

	public static final String APP_SAVE_PATH = ".SunOTA/app";

	/* ***********************************************************************
	 * DATA格式化
	 * ************************************************************************
	 */
	public static final DateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.CHINA);
	/**
	 * Both formatters are shared single instances. logDateFormat puts hyphens between hour, minute
	 * and second, so its output has no colons; Locale.CHINA fixes the output format whatever the
	 * device locale is.
	 */
	public static final DateFormat dateFormatForDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	/* ***********************************************************************
	 * 请求返回码
	 * ************************************************************************
	 */
	public static final String HTTP_SUCCEED_STR = "200";
	/**
	 * String forms of the codes for comparison with text replies; the int constants below hold the
	 * same numbers for numeric checks.
	 */
	public static final String HTTP_FAIL_STR = "201";
	/**
	 * Int twins of HTTP_SUCCEED_STR and HTTP_FAIL_STR.
	 */
	public static final int HTTP_SUCCEED=200;
	/**
	 * Value 201 marks failure, the same number as HTTP_FAIL_STR.
	 */
	public static final int HTTP_FAIL=201;
	/**
	 * 207 exists only as an int; there is no string form of it.
	 */
	public static final int HTTP_EXCEPTION=207;
	/* ***********************************************************************
	 * 随机颜色
	 * ************************************************************************
	 */
	public static final RandomColor randomColor = new RandomColor();

	/**
	 * 文件选择器返回的列表名称
	 */
	public static final String CHOOSE_FILE_RESULT_INFO = "paths";

	/* ***********************************************************************
	 * SELF PERMISSION  REQUEST 字段值
	 * ************************************************************************
	 */
	public final static int REQUEST_PERMISSIONS_CODE = 0X75;

	/* ***********************************************************************
	 * Build Version
	 * ************************************************************************
	 */
	public static final int CURR_SDK_INT = Build.VERSION.SDK_INT;

	/* ***********************************************************************
	 * Samsung 型号区分
	 * ************************************************************************
	 */
	public static final String OTA_TAG_SAMSUNG_N10 = "Samsung N97X";
	/**
	 * Model tags compared as exact strings, so spelling and spacing must match the value being
	 * tested.
	 */
	public static final String OTA_TAG_SAMSUNG_S10X = "Samsung G977X";
	/**
	 * Differs from OTA_TAG_SAMSUNG_S10X only in the middle characters, so a prefix match would
	 * confuse the two; only exact comparison keeps them apart.
	 */
	public static final String OTA_TAG_SAMSUNG_S10 = "Samsung G97X";

	/* ***********************************************************************
	 * 重启命令
	 * ************************************************************************
	 */
	public static final String REBOOT_COMMAND = "reboot";
	/**
	 * Command strings; each passes its target (bootloader, recovery, edl) as an argument to
	 * reboot.
	 */
	public static final String REBOOT_FASTBOOT_COMMAND = "reboot bootloader";
	/**
	 * Recovery target, matching the recovery command file path defined below.
	 */
	public static final String REBOOT_RECOVERY_COMMAND = "reboot recovery";
	/**
	 * Same pattern as the other reboot strings, with edl as the target.
	 */
	public static final String REBOOT_9008_COMMAND = "reboot edl";
	/* ***********************************************************************
	 * Recovery更新命令
	 * ************************************************************************
	 */
	public static final String RECOVERY_COMMAND_FILE = "/cache/recovery/command";

	/**
	 * User and purchase endpoints follow the same relative, host-less form as the paths above.
	 */
	public static final String updataUserInfo = "user/aupdataUserInfo.serv";
	/**
	 * Relative user endpoint, no leading slash.
	 */
	public static final String asetUserMb_URL = "user/asetUserMb.serv";
	/**
	 * Paired query endpoint for the value set by asetUserMb_URL.
	 */
	public static final String aqueryUserIsSetMb_URL = "user/aqueryUserIsSetMb.serv";
	/**
	 * Relative path; the field name and the path name differ, so search by value as well.
	 */
	public static final String userFindPass = "user/acheckUserMB.serv";
	/**
	 * Separate from qcloud_upload_user_pic, a second upload path.
	 */
	public static final String upload_user_pic = "user/aupload_user_pic.serv";
	/**
	 * Relative path under the ota prefix, unlike its user-prefixed neighbours.
	 */
	public static final String abuyRom_URL = "ota/abuyRom.serv";
	/**
	 * Query path paired with activatePayCard_URL below.
	 */
	public static final String queryPayCard_URL = "user/query_pay_card.serv";
	/**
	 * Activation path matching queryPayCard_URL.
	 */
	public static final String activatePayCard_URL = "user/activate_pay_card.serv";
	/**
	 * Relative user endpoint.
	 */
	public static final String updateUserPass = "user/aupdateUserPass.serv";
	/**
	 * Relative user endpoint; differs from updataUserInfo by path.
	 */
	public static final String auploadUserInfo_URL = "user/auploadUserInfo.serv";
	/**
	 * Relative user endpoint, no leading "a" in the path, unlike most others here.
	 */
	public static final String userInsert_URL = "user/userInsert.serv";

	/* ***********************************************************************
	 * 微信公众号 smart kf
	 * ************************************************************************
	 */
	public static final String SMART_KF_URL = "smartBots.html";
}
