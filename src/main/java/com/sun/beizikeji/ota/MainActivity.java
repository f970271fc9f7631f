/*
 * Runs the main screen of a ROM updater. It checks a remote host for a newer ROM, downloads it
 * with FileDownloader, and stores it under a prefixed name, encrypting it first when the ROM has a
 * price. To install, it decrypts the file if needed, compares its MD5 and reboots into recovery,
 * either through RecoverySystem or through root shell commands. Worker threads and the check tasks
 * mostly report back by posting numbered messages to the shared handler, whose switch makes the
 * screen changes. The fields rom, romFileName, resultEntity, tipMsg and timeeer are shared between
 * those threads and the handler. onCreate calls checkPermission, whose finally block starts
 * initTask, and initTask posts message 43 to run the first update check.
 */
package com.sun.beizikeji.ota;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertCheckDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hss01248.notifyutil.NotifyUtil;
import com.hss01248.notifyutil.builder.ProgressBuilder;
import com.lanlera.liulei.data.util.DBSqlComm;
import com.lanlera.liulei.data.util.DBTool;
import com.lanlera.liulei.data.util.MyDatabaseUtil;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.login.LoginActivity;
import com.lanlera.liulei.util.FileDataCommon;
import com.lanlera.liulei.util.FileUtils;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.RootTool;
import com.lanlera.liulei.util.Sd;
import com.lanlera.liulei.util.SizeUtil;
import com.lanlera.liulei.util.SunOtaRom;
import com.lanlera.liulei.util.ZipUtils;
import com.jaydenxiao.guider.HighLightGuideView;
import com.leon.filepicker.activity.Consant;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.sun.app.updata.DownLoadApk;
import com.sun.beizikeji.ota.entity.Result;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.beizikeji.ota.entity.RomEntity;
import com.sun.beizikeji.ota.entity.UserEntity;
import com.sun.beizikeji.ota.entity.UserPhoneInfoEntity;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.configs.OTAConfig;
import com.sun.ota.tasks.CheckAppUpdateTask;
import com.sun.ota.tasks.CheckUpdateTask;
import com.sun.ota.utils.IfyBroadcastReceiver;
import com.sun.util.CommWebViewWithProgressNoTitle;
import com.sun.util.PeriscopeLayout;
import com.xiaochen.progressroundbutton.AnimDownloadProgressButton;
import com.zyyoona7.lib.EasyPopup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements both click interfaces so that one onClick switch and one onLongClick switch, each
 * keyed on the view id, serve the buttons, the balloon views and the rows of the popup menu.
 */
public class MainActivity extends Activity implements View.OnClickListener,View.OnLongClickListener {
    protected final String     TAG               = "MainActivity";
    /**
     * Opened on demand by loginTask and uploadMTAPhoneInfoTask. It is closed when both of them
     * have counted in isUseDbOk, and closed again in onDestroy.
     */
    private SQLiteDatabase     db;
    private MyDatabaseUtil     dbUtil;
    private PeriscopeLayout    periscopeLayout;
    private Animation          animation;
    private Animation          animation2;
    private EasyPopup          mCirclePop;
    private View               moreView;
    private Button             check_btn;
    private Button             see_update_log_btn;
    /**
     * Supplies the storage base directory. The stored ROM path is rebuilt from getFilePath,
     * Sd.ROM_SAVE_PATH, Sd.ENC_FILE_START and romFileName in several places, so all of them must
     * agree on that order.
     */
    private FileDataCommon filePathCommon;
    /**
     * Stays null until initQiQiu looks it up, and initTask uses that null state to decide whether
     * to post message 44.
     */
    public  View            cycleLeft_Big;
    private View            cycleLeft_Small;
    private View            cycleRight_Big;
    private View            cycleRight_Middle;
    private View            cycleRight_Small;
    public  Thread            buyThread         = null;
    private LinearLayout      autoCheckLay;
    private LinearLayout      more_btn;
    private LinearLayout      app_about;
    private TextView          auto_update_time;
    private NotificationManager mNotifyManager;
    private ProgressBuilder     progressBuilder;
    /**
     * The current ROM download. Null means no download was created in this activity instance, and
     * onClick, onLongClick and message 37 use that to tell "never started" apart from a real
     * FileDownloadStatus.
     */
    private BaseDownloadTask    downloadTask;
    private LinearLayout        main_web_status_two_layout;
    private LinearLayout        install_choose_zip;
    private LinearLayout        recoveryLay;
    public  SwipeRefreshLayout  swipeRefreshLayout;
    private CommWebViewWithProgressNoTitle mWebViewWithProgress;
    /**
     * Set once in onCreate from getSavePath with the flag true. File names are appended to it with
     * no separator added, for example ROM_SAVE_PATH + romFileName.
     */
    private String              ROM_SAVE_PATH;
    /**
     * Set by startDownloadRom to the raw download target. encRomTask prefers it over the task's
     * own target path.
     */
    private String              downloadRomPath;
    private AnimDownloadProgressButton downloadProcessButton;
    /**
     * Static reference set in onCreate. Many methods test it for null before showing dialogs, and
     * worker threads pass it to MyTool.delAllDecRomFile as the context.
     */
    public  static MainActivity instance              = null;
    @SuppressWarnings("all")
    private FrameLayout          qiqiu;
    private LinearLayout         curr_version;
    private Button               downoad_btn;
    @SuppressWarnings("all")
    private View cycleCenter;
    private TextView curr_rom_ver_2;
    private TextView rom_status_2;
    private TextView curr_rom_ver;
    private WebView otaWebView;
    public ViewStub webViewStub;
    private TextView rom_status;
    private TextView                mdoingDlg_TextView;
    /**
     * Small progress dialog built lazily by initDoingDlg. Its text view is changed before each
     * showLoginingDlg, for example to the "checking" text in queryDownloadRom or the "encrypting"
     * text on message 29.
     */
    private Dialog                  mdoingDlg;
    /**
     * Copied from the installRom argument so that the anonymous confirm listener reads the value
     * when it is clicked later.
     */
    protected boolean isShowConfigCon;
    /**
     * True while loginTask runs. Tapping the avatar during that time shows a wait toast instead of
     * the login prompt.
     */
    private boolean isOnLogin      = false;
    /**
     * Message text for handler case 27. Worker threads assign it before posting 27, so the
     * assignment has to come first or the dialog shows an older text.
     */
    private   String  tipMsg;
    /**
     * pDialog holds progress spinners and pDialog2 holds question or warning dialogs. Messages 19,
     * 22, 25, 26, 27 and 35 dismiss whichever of them is showing.
     */
    private SweetAlertDialog         pDialog;
    private SweetAlertDialog         pDialog2;
    /**
     * Update information delivered by message 1 or 23. The download, purchase, MD5 and install
     * steps read its links, type, price and md5 from here.
     */
    protected RomEntity              rom;
    /**
     * Read in initTask. When it equals Sd.SYSTEM_APP_ODM_INFO, installs and recovery reboots go
     * through RecoverySystem or PowerManager; otherwise they go through RootTool.
     */
    private   String                 odm;
    private   String                 myPhoneModel;
    /**
     * Last reply from the host. Threads fill it and then post 5, 9, 18 or 19, and the handler
     * displays getMsg(), so it must be set before the post.
     */
    private   ResultEntity           resultEntity;
    /**
     * 0 while the balloon and status view is shown, 1 while the changelog web view is shown. The
     * see_update_log_btn branch of onClick toggles it, and message 1 reads it.
     */
    private   int       isSeeLog                    = 0;
    /**
     * startDownloadRom does nothing unless this is true. downloadRomConfig sets it after the Wi-Fi
     * check or after the user accepts mobile data, and resets it on cancel.
     */
    private   boolean   isDownload                  = false;
    /**
     * Passed to both check tasks. Message 4 starts the app-update check only while the value is 0.
     */
    public    int       isFirstCheck                = 0;
    public    boolean   isLogin                     = false;
    /**
     * True from the start of a ROM download until message 30. While it is true, Back sends the
     * task to the background instead of finishing the activity.
     */
    private   boolean   isBackTask                  = false;
    public    UserEntity      userLoginEntity;
    protected String    userPhotoUrl;
    public    CircleImageView userPhoto;
    /**
     * Shared CountDownTimer. It either flashes the avatar border during login or cycles the
     * spinner colour during buy and install, and messages 11, 22, 25, 27 and 35 cancel and clear
     * it.
     */
    private CountDownTimer          timeeer;
    /**
     * Set by message 32. While true, queryDownloadRom refuses to download and asks for an app
     * update instead.
     */
    private   boolean         isNeedToUpdate                  = false;
    /**
     * Counts the two database users: loginTask, and initTask or its upload thread. The second one
     * to count closes db and resets the counter to 0, and each increment is made inside
     * synchronized(MainActivity.this).
     */
    private   int               isUseDbOk                       = 0;//安全关闭数据库
    private Drawable userIconDrawable;
    /**
     * True between onPause or onStop and the next onResume. The download listener uses it to
     * choose between button updates and notification updates.
     */
    private boolean isBackground = false;
    private ScaleAnimation scaleAnimation;
    /**
     * Last percent shown on the button (preProgress) and in the notification (preProgressNof), so
     * repeated values are not redrawn.
     */
    private int preProgress = 0;
    private int preProgressNof = 0;
    /**
     * Read again from AppConfig at each startDownloadRom. It controls whether download progress
     * also appears in the notification.
     */
    private boolean showNofPro = true;
    /**
     * Set in startInstallRom and read later by rebootInstallRomThread to add the --wipe_data line
     * to the recovery command.
     */
    protected boolean isWipeData = false;
    private boolean isAutoLogin = true;
    /**
     * Last CheckUpdateTask started. Message 1 cancels it once an update has been delivered.
     */
    private CheckUpdateTask mTask;
    private Animation commAnim;
    protected Animation dongShake = null;
    /**
     * Null until message 1 runs, then set to the host's file name or to Sd.ROM_SAVE_FILENAME.
     * Every ROM path in this class is built from it.
     */
    private String romFileName;
    @SuppressLint("HandlerLeak")
    public   Handler handler                     = new Handler(){
        @Override
        public void handleMessage(Message msg) throws IllegalArgumentException {
            switch(msg.what) {
                // An update is available. msg.obj is the RomEntity, and this case swaps the check
                // button for the download and changelog buttons.
                case 1:
                    try {
                        rom = (RomEntity) msg.obj;
                        // Keeps the earlier file name when the new RomEntity has none, and falls
                        // back to the default only when no name was set before.
                        if (rom.getmRomFileName() != null && !"".equals(rom.getmRomFileName())) {
                            romFileName = rom.getmRomFileName();
                        }
                        if (romFileName == null) {
                            romFileName = Sd.ROM_SAVE_FILENAME;
                        }
                        // The first time this runs, it only fetches the WebView. On later runs,
                        // the changelog page is reloaded only if it is visible and already has a
                        // URL.
                        if (otaWebView == null && mWebViewWithProgress != null) {
                            otaWebView = mWebViewWithProgress.getWebView();
                        } else if (1 == isSeeLog && otaWebView != null && !MyTool.isEmpty(otaWebView.getUrl())
                                && !MyTool.isEmpty(rom.getRomHtmls())) {
                            otaWebView.loadUrl(rom.getRomHtmls());
                        }
                        if (animation == null) {
                            // Starts 165 px to the right of and 65 px above its resting place, and
                            // slides back over 400 ms. animation2 starts 125 px to the right and
                            // 65 px below.
                            animation = new TranslateAnimation(165, 0, -65, 0);
                        }
                        // Does the button swap only when the layout has been bound, so an early
                        // message 1 still stores rom and romFileName.
                        if (downloadProcessButton != null) {
                            downloadProcessButton.setVisibility(View.GONE);
                            check_btn.setVisibility(View.GONE);
                            see_update_log_btn.setVisibility(View.VISIBLE);
                            downoad_btn.setVisibility(View.VISIBLE);
                            curr_rom_ver.setText(rom.getRomVersion());
                            rom_status.setText(R.string.have_new_ver);
                            rom_status.setTextColor(Color.parseColor("#0080FF"));
                            if (animation2 == null) {
                                animation2 = new TranslateAnimation(125, 0, 65, 0);
                            }
                            animation.setFillAfter(false);
                            animation.setDuration(400);
                            animation2.setFillAfter(false);
                            animation2.setDuration(400);
                            downoad_btn.startAnimation(animation);
                            see_update_log_btn.startAnimation(animation2);
                            if (rom_status_2 != null && curr_rom_ver_2 != null) {
                                rom_status_2.setText(R.string.have_new_ver);
                                rom_status_2.setTextColor(Color.parseColor("#0080FF"));
                                curr_rom_ver_2.setText(rom.getRomVersion());
                            }
                        }
                        // Path of the stored, prefixed ROM file that encRomTask writes after a
                        // finished download.
                        StringBuffer sb = new StringBuffer();
                        sb.append(filePathCommon.getFilePath()).append(File.separator);
                        sb.append(Sd.ROM_SAVE_PATH).append(File.separator);
                        sb.append(Sd.ENC_FILE_START).append(romFileName);
                        File romFile = new File(sb.toString());
                        // A stored file under 100 bytes is treated as a broken leftover and
                        // deleted, so the exists check below falls through to a fresh download.
                        // For example, a 0-byte file goes to the download branch.
                        if (romFile.exists() && romFile.length() < 100) {
                            romFile.delete();
                        }
                        // Removes decrypted copies left by earlier install attempts before the new
                        // ROM is considered.
                        MyTool.delAllDecRomFile(instance);
                        // A stored file already exists, so the progress button shows 100 and the
                        // install text instead of starting a download.
                        if (romFile.exists()) {
                            if (downloadProcessButton != null) {
                                if (downoad_btn.getVisibility() == View.VISIBLE) {
                                    downoad_btn.setVisibility(View.GONE);
                                }
                                downloadProcessButton.startAnimation(animation);
                                downloadProcessButton.setProgress(100);
                                downloadProcessButton.setCurrentText(getString(R.string.this_install));
                                downloadProcessButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            try {
                                // Downloads without asking only when auto-download is on;
                                // otherwise the user presses the download button.
                                if (AppConfig.getIsOpenAutoDownload(MainActivity.this)) {
                                    queryDownloadRom();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyTool.saveExceptionLog(MainActivity.this, "Main-getIsOpenAutoDownload-handler-1", e);
                            }
                        }
                        try {
                            // Message 39 plays the balloon scale animation, and six hearts float
                            // up as well.
                            Message msg3 = new Message();
                            msg3.what = 39;
                            handler.sendMessage(msg3);
                            playHeart(6);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The result has arrived, so the check task is cancelled.
                        if (mTask != null) {
                            mTask.cancel(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyTool.saveExceptionLog(MainActivity.this, "Main-handler-1", e);
                        Toast.makeText(MainActivity.this, getString(R.string.app_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Posted after the "not a ROM" dialog is confirmed. It returns to the plain
                // download button.
                case 3:
                    downloadProcessButton.setVisibility(View.GONE);
                    downoad_btn.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    try {
                        // Checks for an app update only on the first check. A task that is still
                        // running is left alone so that it is not executed twice.
                        if (isFirstCheck == 0) {
                            CheckAppUpdateTask mTaskTwo = CheckAppUpdateTask.getInstance(false);
                            if (!mTaskTwo.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                mTaskTwo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.this);
                            }
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                        MyTool.ToastTip(MainActivity.this, getString(R.string.program_exception_e1));
                        MyTool.saveExceptionLog(MainActivity.this, TAG, e);
                    }
                    break;
                // Shows resultEntity's message as a warning (type 1). Threads set resultEntity
                // before posting 5.
                case 5:
                    if (resultEntity != null) {
                        showWarnAltDialog(1, resultEntity.getMsg());
                    }
                    break;
                case 6:
                    // Type 1 downloads at once on Wi-Fi and asks first on mobile data.
                    downloadRomConfig(1);
                    break;
                case 7:
                    closeLoginingDlg();
                    break;
                // The host reports that the ROM has not been bought. A logged-in user gets the
                // purchase dialog; otherwise the login prompt appears.
                case 8:
                    closeLoginingDlg();
                    if (isLogin) {
                        buyTip();
                    } else {
                        loginTip();
                    }
                    break;
                case 9:
                    if (resultEntity != null) {
                        MyTool.ToastTip(MainActivity.this, resultEntity.getMsg());
                    }
                    break;
                case 10:
                    // Starts flashing the avatar border while auto-login runs; message 11 ends it.
                    timeerLogin();
                    break;
                case 11:
                    if (timeeer != null) {//登录结束，在主线程停止消息10启动的边框闪烁
                        timeeer.cancel();
                        timeeer = null;
                    }
                    // Final border colour: green when logged in, red otherwise.
                    if (userPhoto != null) {
                        if (isLogin == true) {
                            userPhoto.setBorderColor(Color.GREEN);
                        } else {
                            userPhoto.setBorderColor(Color.RED);
                        }
                    }
                    break;
                case 15:
                    setPhotoData();
                    break;
                case 16:
                    MyTool.ToastTip(MainActivity.this, R.string.auto_login_fail);
                    break;
                // Messages 17, 18 and 19 close the purchase spinner and then show success or
                // failure from resultEntity.
                case 17:
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    break;
                case 18:
                    if (resultEntity != null) {
                        showOkAltDialog(resultEntity.getMsg());
                    }
                    break;
                case 19:
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    if (pDialog2 != null && pDialog2.isShowing()) {
                        pDialog2.dismiss();
                    }
                    if (resultEntity != null) {
                        showWarnAltDialog(1, resultEntity.getMsg());
                    }
                    break;
                case 20:
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                case 21:
                    // Asks for the missing permissions again. checkPermission also starts a new
                    // initTask every time it runs.
                    checkPermission();
                    break;
                case 22://读取ROM信息失败
                    // Posted when the ROM record file is missing or empty. It stops the spinner
                    // timer, closes both dialogs, shows a toast and a dialog, and removes
                    // decrypted copies.
                    if (null != timeeer) {
                        timeeer.cancel();
                        timeeer = null;
                    }
                    if (pDialog != null && instance != null && !isFinishing()) {
                        pDialog.dismiss();
                    }
                    if (pDialog2 != null && instance != null && !isFinishing()) {
                        pDialog2.dismiss();
                    }
                    MyTool.ToastTip(MainActivity.this, getString(R.string.jm_error));
                    MyTool.showAltDialog(MainActivity.this, 2, getString(R.string.jm_error));
                    MyTool.delAllDecRomFile(instance);
                    break;
                case 23:
                    // No update is available. It hides the download controls and the changelog
                    // view, and shows the current version with the balloons.
                    rom = ((RomEntity) msg.obj);
                    curr_rom_ver.startAnimation(commAnim);
                    rom_status.startAnimation(commAnim);
                    downloadProcessButton.setVisibility(View.GONE);
                    downoad_btn.setVisibility(View.GONE);
                    if (rom_status_2 != null) {
                        rom_status_2.setVisibility(View.GONE);
                        curr_rom_ver_2.setVisibility(View.GONE);
                        see_update_log_btn.setVisibility(View.GONE);
                        mWebViewWithProgress.setVisibility(View.GONE);
                    }
                    if (instance != null) {
                        // A non-empty plan tip replaces the status when it differs. A null tip
                        // restores the up-to-date text unless the status already ends with that
                        // wording. An empty, non-null tip leaves the status unchanged.
                        String romUpdatePlan = AppConfig.getRomUpdatePlanDayTip(MainActivity.this);
                        if (!MyTool.isEmpty(romUpdatePlan) && !romUpdatePlan.equals(rom_status.getText().toString())) {
                            rom_status.setText(romUpdatePlan);
                        } else if (romUpdatePlan == null && !rom_status.getText().toString().endsWith("最新")) {
                            rom_status.setText(getString(R.string.st_uptodate));
                        }
                        String currVer = "";
                        // Official-upgrade mode shows the official build version; otherwise the
                        // app's own ROM version is shown.
                        if(AppConfig.getIsOpenOfficialUpgrade(MainActivity.this)){
                            currVer = MyTool.getOfficialShowVersion(MainActivity.this);
                        }else{
                            currVer = MyTool.getSunOTACurrVersion(MainActivity.this);
                        }
                        curr_rom_ver.setText(currVer);
                        curr_rom_ver.setTextColor(Color.parseColor("#808080"));
                        rom_status.setTextColor(Color.BLACK);
                        qiqiu.startAnimation(commAnim);
                        qiqiu.setVisibility(View.VISIBLE);
                        rom_status.setVisibility(View.VISIBLE);
                        curr_rom_ver.setVisibility(View.VISIBLE);
                        check_btn.setVisibility(View.VISIBLE);
                    }
                    break;
                case 25://解密+安装出错
                    try {
                        if (null != timeeer) {
                            timeeer.cancel();
                            timeeer = null;
                        }
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        if (pDialog2 != null && pDialog2.isShowing()) {
                            pDialog2.dismiss();
                        }
                        MyTool.ToastTip(MainActivity.this, getString(R.string.jm_error));
                        MyTool.showAltDialog(MainActivity.this, 2, getString(R.string.jm_error));
                    }catch(IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Outside the try block, so decrypted copies are removed even if closing a
                    // dialog throws.
                    MyTool.delAllDecRomFile(instance);
                    break;
                case 26:
                    // The MD5 check failed after decryption. msg.obj carries the install path so
                    // the user can choose to install anyway; an empty path shows a "file missing"
                    // dialog.
                    try {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        if (pDialog2 != null && pDialog2.isShowing()) {
                            pDialog2.dismiss();
                        }
                        String installFilePath = (String) msg.obj;
                        if(!MyTool.isEmpty(installFilePath)){
                            showMd5ErrorTip(installFilePath);
                        }else{
                            MyTool.showAltDialog(MainActivity.this, 2, getString(R.string.rom_file_null));
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                        MyTool.ToastTip(MainActivity.this, R.string.program_error);
                    }
                    break;
                case 27:
                    // Shared failure path for the install threads. It shows tipMsg, which the
                    // sender has already set, and only while the activity is alive.
                    try {
                        if (null != timeeer) {
                            timeeer.cancel();
                            timeeer = null;
                        }
                        if (msg != null) {
                            if (instance != null && !isFinishing()) {
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                if (pDialog2 != null && pDialog2.isShowing()) {
                                    pDialog2.dismiss();
                                }
                                showWarnAltDialog(1, tipMsg);
                            }
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 28:
                    notIsRom();
                    break;
                case 29:
                    // Encryption has started, so the small dialog shows the encrypting text. The
                    // dialog is built on first use.
                    if (mdoingDlg == null) {
                        initDoingDlg();
                    }
                    mdoingDlg_TextView.setText(getString(R.string.enc_ing));
                    showLoginingDlg();
                    break;
                case 30:
                    // Encryption has finished. Clearing isBackTask makes Back behave normally
                    // again, and auto-install skips the wipe question by passing false.
                    try {
                        downloadProcessButton.setCurrentText(getString(R.string.this_install));
                        closeLoginingDlg();
                        isBackTask = false;
                        if(AppConfig.getIsOpenAutoInstall(MainActivity.this)){
                            installRom(false);
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 31:
                    // encRomTask failed, so the button now shows download failure.
                    closeLoginingDlg();
                    downloadProcessButton.setCurrentText(getString(R.string.rom_download_fail));
                    MyTool.ToastTip(MainActivity.this, getString(R.string.jm_error));
                    break;
                case 32:
                    // Messages 32 and 33 set the app-update flag and reload the changelog page
                    // from rom.
                    isNeedToUpdate = true;
                    break;
                case 33:
                    if (otaWebView != null)
                        otaWebView.loadUrl(rom.getRomHtmls());
                    break;
                case 35:
                    // Closes the timer and both dialogs before the no-root warning that
                    // encRomAndInstall posts next.
                    try {
                        if (null != timeeer) {
                            timeeer.cancel();
                            timeeer = null;
                        }
                        if ((instance != null && !isFinishing())) {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            if (pDialog2 != null && pDialog2.isShowing()) {
                                pDialog2.dismiss();
                            }
                        }
                    }catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                    break;
                case 36:
                    // msg.obj is the app download link. The download proceeds when the storage
                    // write permission is not reported as denied; otherwise permissions are
                    // requested again.
                    try {
                        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if(permissionCheck != PackageManager.PERMISSION_DENIED){
                            String links = String.valueOf(msg.obj);
                            if(!MyTool.isEmpty(links)){
                                String apkFileName = "SunOTA.apk";
                                DownLoadApk.download(MainActivity.this, links,getString(R.string.app_name),apkFileName);
                            }else{
                                MyTool.ToastTip(MainActivity.this, getString(R.string.app_error));
                            }
                        }else{
                            MyTool.ToastTip(MainActivity.this, R.string.please_get_permission);
                            checkPermission();
                        }
                    } catch (SecurityException e){
                        e.printStackTrace();
                        MyTool.ToastTip(MainActivity.this, R.string.download_error);
                    } catch (Exception e){
                        e.printStackTrace();
                        MyTool.ToastTip(MainActivity.this, R.string.program_exception_e2);
                        MyTool.saveExceptionLog(MainActivity.this, "Main-DownLoadApk-handler-36", e);
                    }
                    break;
                case 37:
                    // Handles a tap on the download notification. msg.obj must be a Context. A
                    // running download is paused, a paused one is resumed, and other active states
                    // bring this activity to the front.
                    try {
                        if(downloadTask != null && FileDownloadStatus.completed != downloadTask.getStatus() && FileDownloadStatus.error != downloadTask.getStatus()){
                            if (FileDownloadStatus.progress == downloadTask.getStatus()) {
                                FileDownloader.getImpl().pause(downloadTask.getId());
                            }else if(FileDownloadStatus.paused == downloadTask.getStatus()){
                                startDownloadRom();
                            }else{
                                Context context = (Context) msg.obj;
                                Intent notificationIntent = new Intent();
                                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance
                                // forward instead of stacking a new one.
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                notificationIntent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
                                notificationIntent.putExtra("form", "RomDownloadReceiver");
                                context.startActivity(notificationIntent);
                            }
                        }else{
                            // With no task, or with a completed or failed one, the download
                            // notification is removed and the screen is brought forward.
                            if(mNotifyManager == null){
                                mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            }
                            mNotifyManager.cancel(Sd.ROM_DOWNLOAD_NOTIFICATION_ID);
                            Context context = (Context) msg.obj;
                            Intent notificationIntent = new Intent();
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            notificationIntent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
                            notificationIntent.putExtra("form", "RomDownloadReceiver");
                            context.startActivity(notificationIntent);
                        }
                    }catch(Exception e) {
                        MyTool.saveExceptionLog(MainActivity.this, "MainActivity-ROM下载通知栏进度条点击", e);
                    }
                    break;
                case 39:
                    // Messages 39 to 43 run UI actions that only the main thread may perform:
                    // animation, web view inflation, button reset, guide, and the update check.
                    playQiQiuAnim();
                    break;
                case 40:
                    initWebViewAndStatusTwo();
                    break;
                case 41:
                    if (downloadProcessButton != null) {
                        downloadProcessButton.setState(AnimDownloadProgressButton.NORMAL);
                    }
                    break;
                case 42:
                    showGuideView();
                    break;
                case 43:
                    startCheckUpdateTask(Sd.CHECK_SYSTEM_UPDATE_CNETER,isFirstCheck);
                    break;
                case 44:
                    try {
                        // msg.obj is the version text computed by initTask; initQiQiu then binds
                        // the balloon views.
                        String currVer = (String) msg.obj;
                        curr_rom_ver.setText(currVer);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    initQiQiu();
                    break;
                case 45:
                    try {
                        // Login finished elsewhere. msg.obj is the UserEntity, and message 11 then
                        // paints the border green.
                        isLogin = true;
                        userLoginEntity = (UserEntity) msg.obj;
                        Message ms6 = new Message();
                        ms6.what = 11;
                        handler.sendMessage(ms6);
                    }catch(Exception e) {
                        e.printStackTrace();
                        MyTool.ToastTip(MainActivity.this, R.string.program_exception_e3);
                    }
                    break;
                case 46:
                    try {
                        // arg1 1 keeps the screen on and any other value clears the flag.
                        // encRomTask and encRomAndInstall send 1 on entry and 2 in their finally
                        // blocks.
                        int isKeep = msg.arg1;
                        if (1 == isKeep) {
                            MainActivity.this.getWindow().addFlags(
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 47:
                    MyTool.ToastLongTip(MainActivity.this, R.string.root_timeout);
                    break;
                case 48:
                    showCustomOTATip();
                    break;
                default:
                    break;
            }
        }
    };

    private boolean isCustomVersion() {
        // Case-insensitive match against three fixed model strings. Matching devices get
        // showCustomOTATip instead of the wipe-data dialog.
        return "Samsung G97X".equalsIgnoreCase(myPhoneModel) || "Samsung G977X".equalsIgnoreCase(myPhoneModel)
                || "Samsung N97X".equalsIgnoreCase(myPhoneModel);
    }

    protected void showCustomOTATip() {
        try{
            // The text depends first on a .szip file name, then on the model, with the .szip text
            // as the last fallback. Confirming calls installRom(false), which skips the wipe
            // question.
            if(pDialog2 != null && pDialog2.isShowing()){
                pDialog2.dismiss();
            }
            pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
            pDialog2.setTitleText(getString(R.string.tip));
            pDialog2.setCancelText(getString(R.string.cancel));
            pDialog2.setConfirmText(getString(R.string.ok));
            if(romFileName != null && romFileName.endsWith(".szip")){
                pDialog2.setContentText(getString(R.string.install_szip_tip_for_s10));
            }else if("Samsung G97X".equalsIgnoreCase(myPhoneModel) || "Samsung G977X".equalsIgnoreCase(myPhoneModel)){
                pDialog2.setContentText(getString(R.string.install_zip_tip_for_s10));
            }else if("Samsung N97X".equalsIgnoreCase(myPhoneModel) ){
                pDialog2.setContentText(getString(R.string.install_zip_tip_for_n10));
            }else{
                pDialog2.setContentText(getString(R.string.install_szip_tip_for_s10));
            }
            pDialog2.showCancelButton(true);
            pDialog2
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                 @Override
                                                 public void onClick(SweetAlertDialog sDialog) {
                                                     sDialog.dismiss();
                                                     MainActivity.this.installRom(false);
                                                 }
                                             }
                    );
            pDialog2.show();

        }catch(Exception e){
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_error);
        }
    }

    protected void showMd5ErrorTip(final String romPath) {
        // Warns that the MD5 did not match. Confirming installs romPath anyway through
        // rebootInstallRomThread, after a spinner and a 1.6 s delay.
        try {
            pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            pDialog2.setTitleText(getString(R.string.install_ota_tip));
            pDialog2.setCancelText(getString(R.string.cancel));
            pDialog2.setConfirmText(getString(R.string.ok));
            pDialog2.setContentText(getString(R.string.md5_error));
            pDialog2.showCancelButton(true);
            pDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                 @Override
                                                 public void onClick(SweetAlertDialog sDialog) {
                                                     sDialog.dismiss();
                                                     pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE).setTitleText(getString(R.string.install_systeming_no_exit));
                                                     pDialog.show();
                                                     // 286000 ms with 1000 ms ticks gives about 286
                                                     // colour changes. onFinish is empty, so the spinner
                                                     // keeps showing after the timer ends.
                                                     timeeer = new CountDownTimer(286000, 1000) {
                                                         @Override
                                                         public void onTick(long millisUntilFinished) {
                                                             pDialog.getProgressHelper().setBarColor(Sd.randomColor.randomColor());
                                                         }

                                                         @Override
                                                         public void onFinish() {
                                                         }
                                                     }.start();
                                                     handler.postDelayed(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             rebootInstallRomThread installRomThread = new rebootInstallRomThread();
                                                             installRomThread.romFilePath = romPath;
                                                             installRomThread.start();
                                                         }
                                                     }, 1600);
                                                 }
                                             }
            );
            pDialog2.show();

        }catch(Exception e){
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_error);
        }
    }

    private void showGuideView(){
        // Two guides in a row: the avatar first, then the more button once the first guide is
        // dismissed.
        if(instance != null && !this.isFinishing()){
            final HighLightGuideView guide = HighLightGuideView.builder(this).addHighLightGuidView(userPhoto, R.drawable.guide_zone).setHighLightStyle(2);
            guide.setOnDismissListener(new HighLightGuideView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    HighLightGuideView guide2 = HighLightGuideView.builder(MainActivity.this).addHighLightGuidView(more_btn, R.drawable.guide_more).setHighLightStyle(2);
                    guide2.show();
                }
            });
            guide.show();
        }
    }

    private void playHeart(int num) {
        // Looks up the layout on first use. If it is absent, nothing happens; otherwise num hearts
        // are added, for example 6 from message 1.
        if(periscopeLayout == null){
            periscopeLayout = (PeriscopeLayout) this.findViewById(R.id.periscope);
        }
        if(periscopeLayout != null){
            for(int i = 0; i < num; i++){
                periscopeLayout.addHeart();
            }
        }
    }

    private void notIsRom() {
        // Replaces any open dialog with a "not a ROM" warning. Its confirm posts 3 to restore the
        // download button.
        if(instance != null && !isFinishing()){
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (pDialog2 != null && pDialog2.isShowing()) {
                pDialog2.dismiss();
            }
            pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            pDialog2.setTitleText(getString(R.string.tip));
            pDialog2.setContentText(getString(R.string.not_rom));
            pDialog2.setConfirmText(getString(R.string.ok));
            pDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }).show();
        }
    }

    private void timeerLogin() {
        if(userPhoto != null){
            // Changes the border colour every 800 ms for 31.8 s, about 39 changes, unless message
            // 11 cancels it earlier.
            timeeer = new CountDownTimer(31800, 800) {
                @Override
                public void onTick(long l) {
                        userPhoto.setBorderColor(Sd.randomColor.randomColor());
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
    }

    private void setPhotoData() {
        try {
            // Loads the cached avatar file, or the default icon when the file is absent. The old
            // drawable's callback is cleared before it is replaced.
            if (userPhoto != null) {
                File userPhotoFile = new File(filePathCommon.getSavePath(Sd.userPicFilePath_AP));
                if (userPhotoFile != null && userPhotoFile.exists()) {
                    if (userIconDrawable != null) {
                        userIconDrawable.setCallback(null);
                        userIconDrawable = null;
                    }
                    userIconDrawable = FileUtils.getUserIconDrawable(filePathCommon.getSavePath(Sd.userPicFilePath_AP));
                    if (userIconDrawable != null) {
                        userPhoto.setImageDrawable(userIconDrawable);
                    }
                } else {
                    userPhoto.setImageResource(R.drawable.sun_icon_default);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void initQiQiu() {
        try{
            // Grows from 10% to full size over 2 s with an overshoot, pivoting at 80% of the width
            // and 50% of the height of each view. Built only once.
            if(scaleAnimation == null){
                scaleAnimation = new ScaleAnimation(0.1f,1.0f,0.1f,1.0f,Animation.RELATIVE_TO_SELF,0.8f,Animation.RELATIVE_TO_SELF,0.5f);
                scaleAnimation.setDuration(2000);
                scaleAnimation.setRepeatCount(0);
                scaleAnimation.setInterpolator(new OvershootInterpolator());
                scaleAnimation.setFillAfter(false);
            }
            // Views are looked up and listeners attached only the first time; cycleCenter being
            // non-null marks that as done.
            if (cycleCenter == null){
                cycleLeft_Big = findViewById(R.id.cycleLeft_Big);
                cycleLeft_Small = findViewById(R.id.cycleLeft_Small);
                cycleRight_Small = findViewById(R.id.cycleRight_Small);
                cycleRight_Big = findViewById(R.id.cycleRight_Big);
                cycleRight_Middle = findViewById(R.id.cycleRight_Middle);
                cycleCenter = findViewById(R.id.cycleCenter);

                cycleCenter.setOnClickListener(this);
                cycleCenter.setOnLongClickListener(this);
                cycleRight_Big.setOnClickListener(this);
                cycleLeft_Big.setOnClickListener(this);

            }
        }catch(Exception e){
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_exception_e1);
            MyTool.saveExceptionLog(this, "initQiQiu", e);
        }
    }

    protected void playQiQiuAnim() {
        try{
            // One shared animation object plays on all six views, so they scale in step.
            if (cycleCenter == null){
                initQiQiu();
            }
            cycleLeft_Big.startAnimation(scaleAnimation);
            cycleLeft_Small.startAnimation(scaleAnimation);
            cycleRight_Small.startAnimation(scaleAnimation);
            cycleRight_Big.startAnimation(scaleAnimation);
            cycleRight_Middle.startAnimation(scaleAnimation);
            cycleCenter.startAnimation(scaleAnimation);
        }catch(Exception e){
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_exception_e1);
            MyTool.saveExceptionLog(this, TAG, e);
        }
    }

    protected void playQiQiuDongAnim() {
        try{
            if (cycleCenter == null){
                initQiQiu();
            }
            // The shake animation is loaded once and reused for every tap on the left balloon.
            if(dongShake == null){
                dongShake = AnimationUtils.loadAnimation(this, R.anim.shake);
            }
            cycleLeft_Big.startAnimation(dongShake);
            cycleLeft_Small.startAnimation(dongShake);
            cycleRight_Small.startAnimation(dongShake);
            cycleRight_Big.startAnimation(dongShake);
            cycleRight_Middle.startAnimation(dongShake);
            cycleCenter.startAnimation(dongShake);
        }catch(Exception e){
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_exception_e1);
            MyTool.saveExceptionLog(this, TAG, e);
        }
    }

    private void initWebViewAndStatusTwo() {
        // Inflates the stub only once; webViewStub is non-null afterwards. It binds the second
        // status texts and adds the progress web view to the inflated layout.
        if(webViewStub == null) {
            try{
                webViewStub = (ViewStub) findViewById(R.id.sun_ota_web_status_2);
                if (webViewStub != null) {
                    webViewStub.inflate();
                    curr_rom_ver_2 = (TextView) findViewById(R.id.rom_curr_ver_22);
                    rom_status_2 = (TextView) findViewById(R.id.rom_status_22);
                    main_web_status_two_layout = (LinearLayout) findViewById(R.id.main_web_status_two_layout);
                    if (main_web_status_two_layout != null) {
                        if(swipeRefreshLayout == null){
                            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_srl);
                        }
                        mWebViewWithProgress = new CommWebViewWithProgressNoTitle(MainActivity.this, swipeRefreshLayout);
                        // 20 dp padding at the sides, 5 dp at the top and 25 dp at the bottom. The
                        // view is added with a fixed height of 1050 px.
                        int padding = SizeUtil.dp2px(MainActivity.this, 20);
                        mWebViewWithProgress.setPadding(padding, SizeUtil.dp2px(MainActivity.this, 5), padding, SizeUtil.dp2px(MainActivity.this, 25));
                        mWebViewWithProgress.setMinimumHeight(SizeUtil.px2dp(MainActivity.this, 180));
                        main_web_status_two_layout.addView(mWebViewWithProgress, LinearLayout.LayoutParams.MATCH_PARENT, 1050);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                try {
                    // Shows a dedicated dialog when the exception text reports that no WebView is
                    // installed; any other failure gets a generic toast.
                    if (e.getMessage().indexOf("No WebView installed") != -1) {
                        MyTool.showAltDialog(MainActivity.this, 2, getString(R.string.no_webview));
                    } else {
                        MyTool.ToastTip(this, getString(R.string.program_exception_e1));
                    }
                }catch(Resources.NotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById, and instance must be set before
        // checkPermission, which returns early while instance is null.
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_main);
            filePathCommon = FileDataCommon.getInstance(this);
            ROM_SAVE_PATH = filePathCommon.getSavePath(Sd.ROM_SAVE_PATH, true);
            instance = this;
            ifyChangedReceiver = new IfyBroadcastReceiver();
            // Listens for the DATA_RETURN broadcast. unregisterIfyReceiver removes it in
            // onDestroy.
            registerReceiver(ifyChangedReceiver, new IntentFilter("com.android.powersmanager.DATA_RETURN"));
            check_btn = (Button) findViewById(R.id.check_update);
            more_btn = (LinearLayout) findViewById(R.id.more_btn);
            check_btn.getPaint().setFakeBoldText(true);
            rom_status = (TextView) findViewById(R.id.rom_status);
            downoad_btn = (Button) findViewById(R.id.download_rom_btn);
            userPhoto = (CircleImageView) findViewById(R.id.userPhoto_main_page);
            downloadProcessButton = (AnimDownloadProgressButton) findViewById(R.id.downloadpro_btn);
            downloadProcessButton.setCurrentText(getString(R.string.quick_download));
            dbUtil = new MyDatabaseUtil(this);
            isAutoLogin = AppConfig.getIsAutoLogin(this);
            isUseDbOk = 0;
            String romUpdatePlan = AppConfig.getRomUpdatePlanDayTip(this);
            if (!MyTool.isEmpty(romUpdatePlan)) {
                rom_status.setText(romUpdatePlan);
            }
            // Also starts initTask through its finally block, so this is where the rest of the
            // setup begins.
            checkPermission();
        }catch(Exception e) {
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_exception_e1);
            MyTool.saveExceptionLog(this, "MainActivity_onCreate", e);
        }
    }

    @SuppressLint("InlinedApi")
    protected void checkPermission(){
        try{
            // Requests permissions only on API 22 and later, and only those not yet granted. The
            // finally block starts initTask whether or not a request was made.
            if(instance != null && !isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
                String[] permissions;
                // READ_PHONE_NUMBERS exists only from API 26, so the array grows to seven entries
                // there.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    permissions = new String[7];
                    permissions[6] = Manifest.permission.READ_PHONE_NUMBERS;
                }else{
                    permissions = new String[6];
                }
                permissions[0] = Manifest.permission.INTERNET;
                permissions[1] = Manifest.permission.READ_PHONE_STATE;
                permissions[2] = Manifest.permission.CAMERA;
                permissions[3] = Manifest.permission.RECEIVE_BOOT_COMPLETED;
                permissions[4] = Manifest.permission.READ_EXTERNAL_STORAGE;
                permissions[5] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                List<String> mPermissionList = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(permissions[i]);
                    }
                }
                if (!mPermissionList.isEmpty() && mPermissionList.size()>0) {
                    String[] permissions1 = mPermissionList.toArray(new String[mPermissionList.size()]);
                    ActivityCompat.requestPermissions(this, permissions1, 117);//结果在onRequestPermissionsResult()中返回
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            // 无论是否申请权限，都执行初始化
            new initTask().start();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case 117:
                boolean isPass = true;
                try {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // Example: results {granted, denied}, where the second may show a
                            // rationale, lead to checkPermission being called again and the update
                            // check being skipped for now.
                            boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i]);
                            if (showRequestPermission) {
                                checkPermission();//继续请求权限
                                return;
                            } else {
                                if (isPass) {
                                    isPass = false;
                                }
                            }
                        }
                    }
                    // initTask, started while the request was still open, did not see the grants,
                    // so the update check is posted from here.
                    if (isPass && OkHttpUtil.checkNetworkState(MainActivity.this)) {
                        Message msg = new Message();
                        msg.what = 43;
                        handler.sendMessage(msg);
                    }
                }catch(Exception e){
                    MyTool.saveExceptionLog(MainActivity.this, "onRequestPermissionsResult", e);
                }
                break;
            default:
                break;
        }
    }
    protected void showLoginingDlg() {
        // Show and close are both guarded by instance and isFinishing, so a late message cannot
        // touch a finished window.
        if (mdoingDlg != null && instance != null && !this.isFinishing()) {
            mdoingDlg.show();
        }
    }
    protected void closeLoginingDlg() {
        try {
            if (instance != null && !isFinishing() && mdoingDlg != null && mdoingDlg.isShowing()) {
                mdoingDlg.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    protected void initDoingDlg() {
        // Builds the small progress dialog at full screen width and its dimension height, moved
        // from the centre towards the top.
        mdoingDlg = new Dialog(this, R.style.loginingDlg);
        mdoingDlg.setContentView(R.layout.logining_dlg);
        mdoingDlg_TextView = (TextView) mdoingDlg.findViewById(R.id.mdoingDlg_text);
        Window window = mdoingDlg.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int cxScreen = dm.widthPixels;
        int cyScreen = dm.heightPixels;
        int height = (int) getResources().getDimension(R.dimen.loginingdlg_height);
        int lrMargin = (int) getResources().getDimension(R.dimen.loginingdlg_lr_margin);
        int topMargin = (int) getResources().getDimension(R.dimen.loginingdlg_top_margin);
        // Example: a 1920 px high screen, a 300 px dialog and a 60 px margin give y = -810 + 60 =
        // -750 from the centre.
        params.y = -(cyScreen - height) / 2 + topMargin;
        params.width = cxScreen;
        params.height = height;
        mdoingDlg.setCanceledOnTouchOutside(false);
    }

    protected void setListener(){
        // initTask calls this after it has found see_update_log_btn and swipeRefreshLayout; those
        // two are dereferenced here.
        check_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        see_update_log_btn.setOnClickListener(this);
        downoad_btn.setOnClickListener(this);
        downloadProcessButton.setOnClickListener(this);
        findViewById(R.id.userPhoto_main_layout).setOnClickListener(this);
        downloadProcessButton.setOnLongClickListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts a check tagged as coming from the top of the screen
                // rather than from the centre button.
                startCheckUpdateTask(Sd.CHECK_SYSTEM_UPDATE_TOP, isFirstCheck);
            }
        });
    }

    private void startCheckUpdateTask(String par, int isFirstCheck){
        try{
            if(instance != null) {
                // Takes the task from CheckUpdateTask.getInstance and stores it in mTask. It runs
                // on the thread pool unless it is already running, in which case a toast reports
                // the check in progress.
                mTask = CheckUpdateTask.getInstance(false, par, isFirstCheck);
                if (!mTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
                } else {
                    MyTool.ToastTip(this, R.string.check_updateing);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_exception_e3);
        }
    }
    private FileDownloadSampleListener fileDownloadListener() {
        // Callbacks that FileDownloader delivers for the ROM download. They drive the progress
        // button and the notification, and hand over to encRomTask when the file is complete.
        return new FileDownloadSampleListener() {
            @Override
            protected void completed(BaseDownloadTask arg0) {
                // Marks the button finished, posts a completion notification, then encrypts or
                // renames the file on a worker thread.
                downloadProcessButton.setProgress(100);
                downloadProcessButton.setState(2);
                boolean isSound = AppConfig.getIsNofSound(MainActivity.this);
                NotifyUtil.buildSundMedia(Sd.ROM_DOWNLOAD_NOTIFICATION_ID,R.mipmap.ic_launcher, getString(R.string.app_name), getString(R.string.download_ok),isSound).setBigIcon(R.drawable.ic_launcher)
                        .setContentIntent(NotifyUtil.buildIntent(MainActivity.class)).show();
                new encRomTask().start();
            }
            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
               // Changes the button to the retry text and posts an error notification. A later tap
               // reaches the error case of onClick, which starts over.
               downloadProcessButton.setCurrentText(getString(R.string.rom_download_fail_angin));
               Toast.makeText(MainActivity.this, getString(R.string.rom_download_fail_tip),Toast.LENGTH_SHORT).show();
               boolean isSound = AppConfig.getIsNofSound(MainActivity.this);
               NotifyUtil.buildSundMedia(Sd.ROM_DOWNLOAD_NOTIFICATION_ID,R.mipmap.ic_launcher, getString(R.string.app_name), getString(R.string.error_download),isSound).setBigIcon(R.drawable.ic_launcher)
                   .setContentIntent(NotifyUtil.buildIntent(MainActivity.class)).show();
               e.printStackTrace();
            }
            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Shows bytes so far and total bytes, and the notification shows the same percent.
                if (MainActivity.this != null) {
                    downloadProcessButton.setCurrentText(String.format(MainActivity.this.getText(R.string.paused_download).toString(),
                            MyTool.getAppSize(soFarBytes), MyTool.getAppSize(totalBytes)));
                }
                if (showNofPro) {
                    int currentNum = switchPercent(soFarBytes,totalBytes);
                    NotifyUtil.buildProgress(Sd.ROM_DOWNLOAD_NOTIFICATION_ID,R.mipmap.ic_launcher, getString(R.string.zt_download), currentNum, 100,romFileName).setBigIcon(R.drawable.ic_launcher).setContentIntent(NotifyUtil.buildIntent(MainActivity.class)).show();
                }
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Resets the button and shows a 0% notification, but only while downloadTask is
                // still null.
                super.pending(task, soFarBytes, totalBytes);
                if(downloadTask == null){
                    downloadProcessButton.setState(AnimDownloadProgressButton.DOWNLOADING);
                    downloadProcessButton.setProgress(0);
                    downloadProcessButton.setCurrentText(getString(R.string.quick_download));
                    if (showNofPro) {
                        NotifyUtil.buildProgress(Sd.ROM_DOWNLOAD_NOTIFICATION_ID, R.mipmap.ic_launcher, getString(R.string.is_download_rom_ing), 0, 100, romFileName).setBigIcon(R.drawable.ic_launcher).setContentIntent(NotifyUtil.buildIntent(MainActivity.class)).show();
                    }
                }
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes,int totalBytes) {
                // In the foreground the button updates whenever the percent changes. In the
                // background the notification updates only when the percent has risen by more than
                // 3 since the last one; for example 20 to 23 is skipped and 20 to 24 is shown.
                int currentNum = switchPercent(soFarBytes,totalBytes);
                if((!isBackground) && (preProgress != currentNum)){
                    downloadProcessButton.setProgress(currentNum);
                    downloadProcessButton.setCurrentText(String.format(MainActivity.this.getText(R.string.downloading).toString(),
                            MyTool.getAppSize(soFarBytes), MyTool.getAppSize(totalBytes)));
                    preProgress = currentNum;
                }else if(isBackground && showNofPro && (preProgressNof != currentNum) && (currentNum-preProgressNof > 3) ){
                    if (progressBuilder == null) {
                        progressBuilder = NotifyUtil.buildProgress(Sd.ROM_DOWNLOAD_NOTIFICATION_ID, R.mipmap.ic_launcher, getString(R.string.rom_downloading), currentNum, 100, romFileName);
                        progressBuilder.setBigIcon(R.drawable.ic_launcher);
                        progressBuilder.setContentIntent(NotifyUtil.buildIntent(MainActivity.class));
                    } else {
                        progressBuilder.setProgressAndFormat(currentNum, 100, false, romFileName);
                    }
                    progressBuilder.show();
                    preProgressNof = currentNum;
                }
            }
            @Override
            protected void warn(BaseDownloadTask arg0) {
                Toast.makeText(MainActivity.this, getString(R.string.do_more_tip),Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                int progress = switchPercent(soFarBytes,totalBytes);
                downloadProcessButton.setProgress(progress);
                downloadProcessButton.setCurrentText(String.format(MainActivity.this.getText(R.string.rom_download_angin_start).toString(),
                        MyTool.getAppSize(soFarBytes), MyTool.getAppSize(totalBytes)));
            }
        };
    }
    protected void startDownloadRom(){
        // Only runs after downloadRomConfig has set isDownload. Each call creates a fresh task and
        // listener for the current rom link.
        try {
            if (isDownload == true) {
                try {
                    // The button guide is shown once and then persisted, so it does not appear
                    // again.
                    if (downloadProcessButton != null && !AppConfig.getIsShowDownloadRomBtnGuide(this)) {
                        HighLightGuideView.builder(this)
                                .addHighLightGuidView(downloadProcessButton, R.drawable.download_btn_guide)
                                .setHighLightStyle(2)
                                .show();
                        AppConfig.persistIsShowDownloadRomBtnGuide(true,this);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                showNofPro = AppConfig.getIsShowNofPro(this);
                if (mNotifyManager == null) {
                    mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotifyUtil.init(this);
                }
                if (mNotifyManager != null) {
                    // With auto-download on, the "update available" notification is removed after
                    // a 1.4 s delay; otherwise it is removed at once.
                    if(AppConfig.getIsOpenAutoDownload(this)){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mNotifyManager.cancel(Sd.HAVA_UPDATE_NOTIFICATION_ID);
                            }
                        },1400);
                    }else{
                        mNotifyManager.cancel(Sd.HAVA_UPDATE_NOTIFICATION_ID);
                    }
                }
                // FileDownloader.setup runs only before the first task of this activity.
                if(downloadTask == null) {
                    FileDownloader.setup(this);
                }
                // From here until message 30, Back moves the task to the background.
                isBackTask = true;
                downoad_btn.setVisibility(View.GONE);
                downloadProcessButton.setVisibility(View.VISIBLE);
                downloadProcessButton.setState(AnimDownloadProgressButton.DOWNLOADING);
                // mkdir creates only the last directory level, and its result is not checked.
                File pathFile = Environment.getExternalStoragePublicDirectory(ROM_SAVE_PATH);
                pathFile.mkdir();
                // The link is replaced by the real download link from MyTool before the task is
                // created, and the result is stored back into rom.
                rom.setRomLinks(MyTool.getReallyDownloadLink(this,rom.getRomLinks(), Sd.DOWNLOAD_ROM_URL));
                // The raw file has no prefix; encRomTask later produces the prefixed stored file
                // from it.
                downloadRomPath = ROM_SAVE_PATH + romFileName;
                FileDownloader fileDownloader = FileDownloader.getImpl();
                // setPath with false treats downloadRomPath as a file path rather than a
                // directory.
                downloadTask = fileDownloader.create(rom.getRomLinks())
                        .setPath(downloadRomPath,false)
                        .setListener(fileDownloadListener());
                // Links that MyTool.isSunWebUrl accepts get a referer header.
                if(MyTool.isSunWebUrl(rom.getRomLinks())){
                    downloadTask.addHeader("referer","http://ota-referer.example/ota/README-zh.md");
                }
                downloadTask.start();
                try{
                    // The network thread count is raised only if the download service is already
                    // connected and the setting is above 1.
                    if(fileDownloader.isServiceConnected()){
                        int threadCount = AppConfig.getDownloadThreadCount(this);
                        if(threadCount > 1){
                            fileDownloader.setMaxNetworkThreadCount(threadCount);
                            MyTool.printLog(TAG, "setMaxNetworkThreadCount--->"+threadCount);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            MyTool.saveExceptionLog(MainActivity.this, "startDownloadRom："+romFileName, e);
            Toast.makeText(this, getString(R.string.download_error)+e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    private void downloadRomConfig(int type) {
        // Type 1 is a normal start and type 2 a restart after the stored file was lost. Type 2, or
        // any non-Wi-Fi network, asks first with type-specific texts.
        if(instance != null && !isFinishing()){
            if (OkHttpUtil.isWifi(this) && 2 != type) {
                isDownload = true;
                startDownloadRom();
            } else {
                String msg = getString(R.string.use_mobile_net_tip);
                String title = getString(R.string.is_use_mobile_net_angin_download_ask);
                if(2 == type){
                    msg = getString(R.string.use_mobile_net_angin_download_ask);
                    title = getString(R.string.angin_download_tip);
                }
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(title)
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmText(getString(R.string.ok))
                        .setContentText(msg)
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        isDownload = false;
                                                        sDialog.dismiss();
                                                    }
                                                }
                        ).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // The same dialog turns into a success tip with its listeners removed, and
                        // the download starts straight away.
                        sDialog.setTitleText(getString(R.string.tip))
                                .setContentText(getString(R.string.tip_use_mobile_net_download))
                                .setConfirmText(getString(R.string.ok))
                                .showCancelButton(false)
                                .setCancelClickListener(null)
                                .setConfirmClickListener(null)
                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        isDownload = true;
                        startDownloadRom();
                    }
                }).show();
            }
        }
    }
    /**
     * 安装ROM，可选清除数据
     * @param isShowConfig
     */
    protected void startInstallRom(final boolean isShowConfig,boolean isWipe){
        // The wipe choice is stored for the install thread. Wiping needs a second system dialog
        // before the install starts.
        if(instance != null && !isFinishing()){
            try {
                isWipeData = isWipe;
                if(isWipeData){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.install_ota_tip);
                    builder.setMessage(R.string.install_ota_tip_text);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startInstallRomThread(isShowConfig);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }else{
                    startInstallRomThread(isShowConfig);
                }
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    protected void startInstallRomThread(boolean isShowConfig) {
        // Spinner with a 286 s colour timer. installDecRomTask starts after 1.3 s, or after 3.5 s
        // when the confirmation dialog was skipped.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText(getString(R.string.install_systeming_no_exit));
        pDialog.show();
        timeeer = new CountDownTimer(286000, 1000) {
            @Override public void onTick(long l) {
                pDialog.getProgressHelper().setBarColor(Sd.randomColor.randomColor());
            }
            @Override public void onFinish() {
            }
        }.start();
        long waitTime = 1300;
        if (!isShowConfig) {
            waitTime = 3500;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new installDecRomTask().start();
            }
        }, waitTime);
    }

    private void installRom(boolean isShowConfig) {
        // With a confirmation, a checkbox dialog is shown, preset from rom.getIsWipe() being "Y".
        // Without one, the install goes ahead with no wipe.
        if(instance != null && !isFinishing()) {
            isShowConfigCon = isShowConfig;
            try {
                if (isShowConfig) {
                    SweetAlertCheckDialog checkDialog = new SweetAlertCheckDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                    checkDialog.setmCheckBoxText(getString(R.string.wipe_data));
                    if (rom != null && "Y".equals(rom.getIsWipe())) {
                        checkDialog.setCheckBoxIsCheck(true);
                    } else {
                        checkDialog.setCheckBoxIsCheck(false);
                    }
                    checkDialog
                            .setTitleText(getString(R.string.tip_install_system_ask))
                            .setCancelText(getString(R.string.this_no_insall))
                            .setConfirmText(getString(R.string.to_install))
                            .setContentText(getString(R.string.tip_install_update))
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertCheckDialog.OnCheckSweetClickListener() {
                                                         @Override
                                                         public void onClick(SweetAlertCheckDialog sweetAlertDialog) {
                                                             sweetAlertDialog.dismiss();
                                                             startInstallRom(isShowConfigCon, sweetAlertDialog.getCheckBoxIsCheck());
                                                         }
                                                     }
                            );
                    checkDialog.show();
                } else {
                    startInstallRom(isShowConfigCon, false);
                }
            } catch(Exception e) {
                e.printStackTrace();
                MyTool.ToastTip(MainActivity.this, R.string.program_error);
            }
        }
    }

    private void queryDownloadRom() {
        // Order of checks: app-update required, then login, then ROM type. Type "3" links are
        // decoded locally; any other type asks the host for links first.
        try{
            if (isNeedToUpdate == false) {
                    if (isLogin == true) {
                        if ("3".equals(rom.getRomType())) {
                            // isDecRomLink "Y" marks the link as already decoded, so a second
                            // press does not decode it twice.
                            if (MyTool.isEmpty(rom.getIsDecRomLink()) || !"Y".equals(rom.getIsDecRomLink())) {
                                rom.setRomLinks(Sd.enc.dncode(rom.getRomLinks()));
                                rom.setIsDecRomLink("Y");
                            }
                            Message msg2 = new Message();
                            msg2.what = 6;
                            handler.sendMessage(msg2);
                        } else {
                            // The dialog is rebuilt if either it or its text view is missing
                            // before the "checking" text is set.
                            if (mdoingDlg == null) {
                                initDoingDlg();
                            }
                            if (mdoingDlg_TextView == null) {
                                initDoingDlg();
                            }
                            mdoingDlg_TextView.setText(getString(R.string.checksafe));
                            showLoginingDlg();
                            new queryRomLinksTask().start();
                        }
                    } else {
                        loginTip();
                    }
            } else {
                MyTool.showAltDialog(MainActivity.this, 2, getString(R.string.need_update_app));
            }
        }catch(Exception e) {
            e.printStackTrace();
            MyTool.ToastTip(this, getString(R.string.program_exception_e2));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.userPhoto_main_layout:
                // A logged-in user opens the profile screen. During auto-login a wait toast is
                // shown; otherwise the login prompt appears.
                if(isLogin == true) {
                    MyTool.goApp(MainActivity.this, getPackageName(), UserInfoSetActivity.class.getName());
                } else {
                    if(isOnLogin) {
                        Toast.makeText(MainActivity.this, getString(R.string.tip_auto_login),Toast.LENGTH_SHORT).show();
                    } else {
                        loginTip();
                    }
                }
                break;
            case R.id.more_btn:
                try{
                    showPopMenu();
                }catch(Exception e){
                    MyTool.ToastTip(this, R.string.program_error);
                }
                break;
            case R.id.cycleLeft_Big:
                playQiQiuDongAnim();
                break;
            case R.id.cycleRight_Big:
                playHeart(3);
                ShortcutBadger.removeCount(this);
                break;
            case R.id.cycleCenter:
                playQiQiuAnim();
                break;
            case R.id.check_update:
                try{
                    startCheckUpdateTask(Sd.CHECK_SYSTEM_UPDATE_CNETER,isFirstCheck);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.see_update_log_btn:
                try{
                    // isSeeLog 0 switches to the changelog view and 1 switches back to the
                    // balloons; each state hides the other state's views.
                    if(0 == isSeeLog) {
                        qiqiu.setVisibility(View.GONE);
                        rom_status.setVisibility(View.GONE);
                        curr_rom_ver.setVisibility(View.GONE);
                        if(curr_rom_ver_2 != null) {
                            curr_rom_ver_2.startAnimation(commAnim);
                            rom_status_2.startAnimation(commAnim);
                            rom_status_2.setVisibility(View.VISIBLE);
                            curr_rom_ver_2.setVisibility(View.VISIBLE);
                        }
                        if(mWebViewWithProgress != null) {
                            mWebViewWithProgress.startAnimation(commAnim);
                            mWebViewWithProgress.setVisibility(View.VISIBLE);
                        }
                        see_update_log_btn.setText(R.string.back_main);
                        // Loads the page the first time, and later only when the URL differs.
                        if (rom != null && otaWebView != null) {
                            if (otaWebView.getUrl() == null) {
                                otaWebView.loadUrl(rom.getRomHtmls());
                            } else {
                                if (!rom.getRomHtmls().equals(otaWebView.getUrl()) && !rom.getRomHtmls().replace("http://", "https://").equals(otaWebView.getUrl())) {
                                    otaWebView.loadUrl(rom.getRomHtmls());
                                    Log.d(TAG, "HTML重新加载！");
                                }
                            }
                        }
                        // Pull-to-refresh is enabled only when the page is scrolled to the top, so
                        // scrolling up inside the page does not start a check.
                        if(otaWebView != null && otaWebView.getScrollY() == 0) {
                            swipeRefreshLayout.setEnabled(true);
                        } else {
                            swipeRefreshLayout.setEnabled(false);
                        }
                        isSeeLog = 1;
                    }else if(1 == isSeeLog) {
                        qiqiu.startAnimation(commAnim);
                        rom_status.startAnimation(commAnim);
                        curr_rom_ver.startAnimation(commAnim);
                        qiqiu.setVisibility(View.VISIBLE);
                        rom_status.setVisibility(View.VISIBLE);
                        curr_rom_ver.setVisibility(View.VISIBLE);
                        if(rom_status_2 != null) {
                            rom_status_2.setVisibility(View.GONE);
                            curr_rom_ver_2.setVisibility(View.GONE);
                        }
                        if(mWebViewWithProgress != null){
                            mWebViewWithProgress.setVisibility(View.GONE);
                        }
                        see_update_log_btn.setText(R.string.update_log);
                        if(swipeRefreshLayout != null){
                            swipeRefreshLayout.setEnabled(true);
                        }
                        isSeeLog = 0;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    MyTool.ToastTip(MainActivity.this, getString(R.string.program_exception_e2));
                }
                break;
            case R.id.downloadpro_btn:
                // status stays -1 when no task exists, which lands in the default branch below.
                int status = -1;
                if(downloadTask != null){
                    status = downloadTask.getStatus();
                }
                File romFile;
                StringBuffer sb = new StringBuffer();
                sb.append(filePathCommon.getFilePath()).append(File.separator);
                sb.append(Sd.ROM_SAVE_PATH).append(File.separator);
                sb.append(Sd.ENC_FILE_START).append(romFileName);
                romFile = new File(sb.toString());
                // A stored file and no active, paused or failed download lead to the install
                // dialog. A stored file with a paused task resumes the download instead.
                if(romFile.exists() && (downloadTask == null || (status != FileDownloadStatus.progress && status != FileDownloadStatus.paused && status != FileDownloadStatus.error)) ){
                    if(isCustomVersion()){
                        showCustomOTATip();
                    }else{
                        installRom(true);
                    }
                }else{
                    switch(status){
                        // Reaching the completed case means the stored file was not found above,
                        // so this normally asks to download again with type 2.
                        case FileDownloadStatus.completed://已完成
                            StringBuffer str = new StringBuffer();
                            str.append(filePathCommon.getFilePath()).append(File.separator);
                            str.append(Sd.ROM_SAVE_PATH).append(File.separator);
                            str.append(Sd.ENC_FILE_START).append(romFileName);
                            File romFile1 = new File(str.toString());
                            if(romFile1.exists()){
                                installRom(true);
                            }else{
                                downloadRomConfig(2);
                            }
                            break;
                        case FileDownloadStatus.paused://已暂停
                            startDownloadRom();
                            break;
                        case FileDownloadStatus.error://出错
                            downloadRomConfig(1);
                            break;
                        case FileDownloadStatus.progress://下载中
                            FileDownloader.getImpl().pause(downloadTask.getId());
                            break;
                        default:
                            downloadRomConfig(1);
                            break;
                    }
                }
                break;
            case R.id.download_rom_btn:
                try{
                    queryDownloadRom();
                    ShortcutBadger.removeCount(this);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.container:
                startCheckUpdateTask(Sd.CHECK_SYSTEM_UPDATE_CNETER,isFirstCheck);
                break;
            case R.id.app_tool:
                try{
                    String url;
                    StringBuffer currVerSb = new StringBuffer();
                    // Builds the changelog URL on the OTA host. Official mode passes romHtmls and
                    // the version, or the official ROM number; otherwise model, series, version
                    // and developer are passed.
                    currVerSb.append(OTAConfig.getInstance(this).getOtaHost());
                    currVerSb.append(Sd.SHOW_UPDATE_LOG_URL);
                    if(AppConfig.getIsOpenOfficialUpgrade(this)) {
                        if (rom != null) {
                            if (!MyTool.isEmpty(rom.getRomHtmls())) {
                                currVerSb.append("?romHtmls=").append(rom.getRomHtmls());
                                currVerSb.append("&romVersion=").append(rom.getRomVersion());
                                url = currVerSb.toString();
                            } else {
                                currVerSb.append("?romNo=").append(MyTool.getOfficialVersion(this));
                                url = currVerSb.toString();
                            }
                        } else {
                            currVerSb.append("?romNo=").append(MyTool.getOfficialVersion(this));
                            url = currVerSb.toString();
                        }
                    }else{
                        currVerSb.append("?phoneModel=").append(MyTool.getSunOTAPhoneModel(this));
                        currVerSb.append("&romSeries=").append(MyTool.getSunOTARomSeries(this));
                        currVerSb.append("&romVersion=").append(MyTool.getSunOTACurrVersion(this));
                        currVerSb.append("&userNo=").append(MyTool.getSunOTARomDeveloper(this));
                        url = currVerSb.toString();
                    }
                    MyTool.openSunWeb2(this, url,true,true);
                    if(mCirclePop != null) mCirclePop.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.app_about:
                MyTool.goApp(this, getPackageName(), AboutActivity.class.getName());
                if(mCirclePop != null) mCirclePop.dismiss();
                break;
            case R.id.reboot_recovery:
                showNormalDialog();
                if(mCirclePop != null) mCirclePop.dismiss();
                break;
            case R.id.install_choose_zip:
                try {
                    openChooseFile();
                    if(mCirclePop != null) mCirclePop.dismiss();
                }catch (Exception e){
                    MyTool.ToastTip(MainActivity.this, R.string.happen_to_error);
                    MyTool.saveExceptionLog(MainActivity.this, "MainActivity_install_choose_zip_OnClick", e);
                }
                break;
            case R.id.btn_set_auto_update_time:
                MyTool.goApp(this, getPackageName(), ChooseAutoCheck.class.getName());
                if(mCirclePop != null) mCirclePop.dismiss();
                break;
            default:break;
        }
    }

    private void loginTip(){
        // Yes opens LoginActivity, reordered to the front if it already exists; No only closes the
        // dialog.
        pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        pDialog2.setTitleText(getString(R.string.tip));
        pDialog2.setCancelText(getString(R.string.cancel));
        pDialog2.setConfirmText(getString(R.string.ok));
        pDialog2.setContentText(getString(R.string.tip_login_ask));
        pDialog2.showCancelButton(true);
        pDialog2
        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                Intent it = new Intent(MainActivity.this,LoginActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(it);
            }
        }).show();
    }

    /**
     * 转义后放入shell双引号字符串中
     */
    private static String escapeShellArg(String value) {
        // Backslashes are escaped first so the backslashes added for quotes, dollars and backticks
        // are not doubled. Example: a"b$c becomes a\"b\$c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    protected void installChooseRoming(final String filePath, final boolean isWipe) {
        // Installs a file the user picked. A spinner with a 66 s timer (800 ms ticks, about 82
        // changes) is shown, and after 1.8 s the file is checked and the install path chosen.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText(getString(R.string.install_systeming));
        pDialog.show();
        pDialog.setCancelable(true);
        // This timer is not stored in timeeer, so showWarnAltDialog cannot cancel it.
        new CountDownTimer(66000, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
                pDialog.getProgressHelper().setBarColor(Sd.randomColor.randomColor());
            }
            @Override
            public void onFinish() {
            }
        }.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    File romFile = new File(filePath);
                    if (romFile.exists()) {
                        String romName = romFile.getName().toLowerCase(Locale.CHINA);
                        // endsWith("zip") accepts both .zip and .szip names; .img files also pass.
                        if (romName.endsWith("zip") == true || romName.endsWith(".img")) {
                            // The system-app build hands the file to RecoverySystem, which reboots
                            // into recovery; a failure shows a warning.
                            if (Sd.SYSTEM_APP_ODM_INFO.equals(odm)) {
                                try {
                                    RecoverySystem.installPackage(MainActivity.this, romFile);
                                } catch (Exception e) {
                                    pDialog.dismiss();
                                    showWarnAltDialog(2, getString(R.string.no_system_par));
                                    MyTool.saveExceptionLog(MainActivity.this, "MainActivity-installChooseRom-odm", e);
                                    e.printStackTrace();
                                }
                            } else {
                                int end = -1;
                                    // Looks for ".szip" anywhere in the path, not only at its end,
                                    // and sends those files to the script-running installer.
                                    if (filePath.indexOf(".szip") != -1) {
                                        end = installSZipRom(filePath);
                                    } else {
                                        // The path is escaped so that quotes, $ or backticks in a
                                        // file name cannot end the quoted echo string.
                                        String safePath = escapeShellArg(filePath);
                                        StringBuffer commandSb = new StringBuffer();
                                        // Wiping clears /cache/recovery first. The newline inside
                                        // the quoted text puts --wipe_data and --update_package on
                                        // separate lines of the command file.
                                        if (isWipe) {
                                            commandSb.append("mount -o remount,rw /").append("\n");
                                            commandSb.append("umask 0022").append("\n");
                                            commandSb.append("mkdir /cache/recovery").append("\n");
                                            commandSb.append("rm -rf /cache/recovery/*").append("\n");
                                            commandSb.append("touch ").append("/cache/recovery/command").append("\n");
                                            commandSb.append("echo -e \"--wipe_data\n--update_package=" + safePath + "\" > ").append("/cache/recovery/command").append("\n");
                                        } else {
                                            commandSb.append("echo -e \"--update_package=" + safePath + "\" > ").append("/cache/recovery/command").append("\n");
                                        }
                                        commandSb.append("chmod 755 /cache/recovery/command").append("\n");
                                        commandSb.append("umount /").append("\n");
                                        commandSb.append("reboot recovery");
                                        end = RootTool.rootCommand(commandSb.toString());
                                    }
                                    pDialog.dismiss();
                                    // 1 means no root, -5 a failed unzip and -6 a missing update
                                    // script. Other results post nothing.
                                    if (1 == end) {
                                        tipMsg = getString(R.string.no_root);
                                        Message msg = new Message();
                                        msg.what = 27;
                                        handler.sendMessage(msg);

                                        MyTool.delAllDecRomFile(instance);
                                    } else if (-5 == end) {
                                        tipMsg = getString(R.string.unrom_fail);
                                        Message msg = new Message();
                                        msg.what = 27;
                                        handler.sendMessage(msg);
                                    } else if (-6 == end) {
                                        tipMsg = getString(R.string.rom_script_error);
                                        Message msg = new Message();
                                        msg.what = 27;
                                        handler.sendMessage(msg);
                                    }
                            }
                        } else {
                            pDialog.dismiss();
                            showWarnAltDialog(2, getString(R.string.not_rom));
                        }
                    } else {
                        pDialog.dismiss();
                        showWarnAltDialog(1, getString(R.string.rom_not_exists));
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    pDialog.dismiss();
                    if (pDialog2 != null) {
                        pDialog2.dismiss();
                    }
                    pDialog2 = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog2.setTitleText(getString(R.string.tip));
                    pDialog2.setContentText(getString(R.string.install_choose_rom_fail));
                    pDialog2.setConfirmText(getString(R.string.ok));
                    pDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    }).show();
                    MyTool.saveExceptionLog(MainActivity.this, "MainActivity-installChooseRom", e);
                }
            }
        },1800);
    }

    protected void installChooseRom(final String filePath) {
        SweetAlertCheckDialog conDialog = new SweetAlertCheckDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
        conDialog
        .setTitleText(getString(R.string.install_other_rom_ask))
        .setCancelText(getString(R.string.i_need_want))
        .setConfirmText(getString(R.string.to_install))
        .setmCheckBoxText(getString(R.string.wipe_data))
        .setContentText(String.format(getString(R.string.install_other_rom_warning), filePath.substring(filePath.lastIndexOf("/")+1)))
        .showCancelButton(true);
        conDialog.setConfirmClickListener(new SweetAlertCheckDialog.OnCheckSweetClickListener() {
            @Override
            public void onClick(SweetAlertCheckDialog sweetAlertDialog) {
                final boolean isWipe = sweetAlertDialog.getCheckBoxIsCheck();
                sweetAlertDialog.dismiss();
                // Wiping requires a second confirmation before installChooseRoming runs; without
                // it the install starts at once.
                if(isWipe){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.install_ota_tip);
                    builder.setMessage(R.string.install_ota_tip_text);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installChooseRoming(filePath, isWipe);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }else{
                    installChooseRoming(filePath, isWipe);
                }
            }
        });
        conDialog.show();
    }

    public void openChooseFile() {
        try {
            if(instance != null && !isFinishing()){
                // Single-selection picker limited to .zip and .szip. The result returns to
                // onActivityResult with REQUESTCODE_FROM_ACTIVITY.
                new LFilePicker()
                        .withActivity(this)
                        .withRequestCode(Consant.REQUESTCODE_FROM_ACTIVITY)
                        .withTitle(String.format(getString(R.string.choose_update_package),".zip|.szip"))
                        .withMutilyMode(false)
                        .withFileFilter(new String[]{".zip",".szip"})
                        .withIconStyle(2)
                        .start();
            }else{
                MyTool.ToastTip(MainActivity.this, R.string.please_reboot_app);
            }
        }catch(RuntimeException e){
            Toast.makeText(MainActivity.this, getString(R.string.happen_to_error), Toast.LENGTH_SHORT).show();
        }catch(Exception e) {
            Toast.makeText(MainActivity.this,getString(R.string.happen_to_error),Toast.LENGTH_SHORT).show();
            MyTool.saveExceptionLog(MainActivity.this, "MainActivity_openChooseFile()",e);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses only the first picked path, after a 260 ms delay.
        if (resultCode == RESULT_OK && requestCode == Consant.REQUESTCODE_FROM_ACTIVITY) {
            final List<String> list = data.getStringArrayListExtra("paths");
            if (list != null && list.size()>0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        installChooseRom(list.get(0));
                    }
                },260);
            }
        }
    }
    private void showPopMenu() {
        try{
            // The popup and its row listeners are built once; later calls only refresh the
            // interval text and show it again.
            if (mCirclePop == null) {
                mCirclePop = new EasyPopup(this).setContentView(R.layout.choose_more_popup_menu)
                        .setDimValue(0.7f)
                        .setBackgroundDimEnable(true)
                        .setWidth(LinearLayout.LayoutParams.MATCH_PARENT)
                        .setFocusAndOutsideEnable(true)
                        .createPopup();
                moreView = mCirclePop.getContentView();
                autoCheckLay = (LinearLayout) moreView.findViewById(R.id.btn_set_auto_update_time);
                recoveryLay = (LinearLayout) moreView.findViewById(R.id.reboot_recovery);
                auto_update_time = (TextView) moreView.findViewById(R.id.auto_update_time);
                app_about = (LinearLayout) moreView.findViewById(R.id.app_about);
                install_choose_zip = (LinearLayout) moreView.findViewById(R.id.install_choose_zip);
                curr_version = (LinearLayout) moreView.findViewById(R.id.app_tool);
                curr_version.setOnClickListener(this);
                autoCheckLay.setOnClickListener(this);
                app_about.setOnClickListener(this);
                recoveryLay.setOnClickListener(this);
                install_choose_zip.setOnClickListener(this);
            }
            // The interval label is taken from interval_entries at the index that AppConfig
            // stored.
            auto_update_time.setText(getResources().getStringArray(R.array.interval_entries)[AppConfig.getUpdateIntervalIndex(MainActivity.this)]);
            moreView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.push_bottom_in));
            mCirclePop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }catch(Exception e){
            e.printStackTrace();
            MyTool.ToastTip(this, R.string.program_error);
        }
    }
    private void showNormalDialog() {
        try{
            // Confirming shows a spinner (52.8 s timer, 66 changes), then after 1.5 s reboots into
            // recovery.
            pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            pDialog2.setTitleText(getString(R.string.tip_go_rocevery));
            pDialog2.setCancelText(getString(R.string.this_cancal));
            pDialog2.setConfirmText(getString(R.string.go_reboot));
            pDialog2.showCancelButton(true);
            pDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE)
                            .setTitleText(getString(R.string.go_rebooting));
                    pDialog.show();
                    pDialog.setCancelable(true);
                    new CountDownTimer(52800, 800) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            pDialog.getProgressHelper().setBarColor(Sd.randomColor.randomColor());
                        }
                        @Override
                        public void onFinish() {
                        }
                    }.start();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The system-app build reboots through PowerManager; other builds run
                            // "reboot recovery" as root, and any non-zero result is reported as no
                            // root.
                            if(Sd.SYSTEM_APP_ODM_INFO.equals(odm)) {
                                try {
                                    PowerManager manager = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
                                    manager.reboot("recovery");
                                    pDialog.dismiss();

                                }catch(Exception e){
                                    e.printStackTrace();
                                    pDialog.dismiss();
                                    showWarnAltDialog(2, getString(R.string.no_system_par));
                                }
                            }else{
                                int end = -1;
                                end = RootTool.rootCommand("reboot recovery");
                                if(0 != end) {
                                    pDialog.dismiss();
                                    showWarnAltDialog(1, getString(R.string.no_root));
                                }
                            }
                        }
                    }, 1500);
                }
            }).show();
        }catch(Exception e){
            e.printStackTrace();
            showWarnAltDialog(2, getString(R.string.app_error));
            MyTool.saveExceptionLog(this, "重启到Recovery对话框", e);
        }
    }
    public int switchPercent(long progress, long max) {  
        // Returns a whole percent from 1 to 100. Zero or negative values and progress above max
        // are clamped first.
        int rate = 0;
        if (progress <= 0 || max <= 0) {
            rate = 0;
        } else if(progress > max) {
           rate = 100; 
        } else {
            rate = (int) (((double) progress / (double) max) * 100);  
        } 
        // Adds one point up to 98, so 0 of 0 gives 1, 50 of 200 gives 26, 98 of 100 gives 99, and
        // 99 of 100 stays 99.
        if (rate <= 98) rate += 1;
        return rate;  
    }  
    public boolean isDownloading(int downloadManagerStatus) {
        // True for the DownloadManager running, paused and pending status codes.
        return downloadManagerStatus == DownloadManager.STATUS_RUNNING  
        || downloadManagerStatus == DownloadManager.STATUS_PAUSED  
        || downloadManagerStatus == DownloadManager.STATUS_PENDING;  
    }
    protected void onRemoveDownload(){
        // Cancels the current download. It pauses and clears the task, removes its notification,
        // and deletes both the raw file and the prefixed stored file.
        try{
            if(downloadTask != null){
                FileDownloader.getImpl().pause(downloadTask.getId());
                FileDownloader.getImpl().clear(downloadTask.getId(),downloadTask.getPath());
                downloadTask = null;
            }
            if(mNotifyManager != null){
                mNotifyManager.cancel(Sd.ROM_DOWNLOAD_NOTIFICATION_ID);
            }
            StringBuffer sb = new StringBuffer();
            sb.append(filePathCommon.getFilePath()).append(File.separator);
            sb.append(Sd.ROM_SAVE_PATH).append(File.separator);
            sb.append(romFileName);
            File romFileTemp = new File(sb.toString());
            if (romFileTemp != null && romFileTemp.exists()) {
                romFileTemp.delete();
            }
            StringBuffer sb1 = new StringBuffer();
            sb1.append(filePathCommon.getFilePath()).append(File.separator);
            sb1.append(Sd.ROM_SAVE_PATH).append(File.separator);
            sb1.append(Sd.ENC_FILE_START).append(romFileName);
            File romFile = new File(sb1.toString());
            if (romFile != null && romFile.exists()) {
                romFile.delete();
            }
            // Clears the remaining ROM files, then shows the download button again so the user can
            // restart.
            MyTool.delAllRomFile(MainActivity.this);
            downloadProcessButton.setVisibility(View.GONE);
            check_btn.setVisibility(View.GONE);
            see_update_log_btn.setVisibility(View.VISIBLE);
            downoad_btn.setVisibility(View.VISIBLE);
        }catch(NoClassDefFoundError ce){
            ce.printStackTrace();
            MyTool.showAltDialog(this, 2, getString(R.string.program_exception_e4));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void ConfirmRemoveDownloadTip(){
        // Asks before cancelling the update; Yes runs onRemoveDownload.
        pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog2.setTitleText(getString(R.string.this_cancal_update_ask));
        pDialog2.setCancelText(getString(R.string.cancel));
        pDialog2.setConfirmText(getString(R.string.ok));
        pDialog2.setContentText(getString(R.string.tip_this_cancal_update));
        pDialog2.showCancelButton(true);
        pDialog2
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                onRemoveDownload();
            }
        }).show();
    }
    public void removeDownload() {
        // Reads downloadTask's status directly, so the caller must make sure the task exists;
        // onLongClick does.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(filePathCommon.getFilePath()).append(File.separator);
            sb.append(Sd.ROM_SAVE_PATH).append(File.separator);
            sb.append(Sd.ENC_FILE_START).append(romFileName);
            File romFile = new File(sb.toString());
            int status = downloadTask.getStatus();
            // Asks for confirmation when the download is running or failed, the stored file
            // exists, or the save folder holds any bytes.
            if(FileDownloadStatus.progress == status || FileDownloadStatus.error == status || romFile.exists() || MyTool.getAllFilesLength(new File(ROM_SAVE_PATH)) > 0) {
                ConfirmRemoveDownloadTip();
            }
        }catch(Exception e) {
            Toast.makeText(this, String.format(getString(R.string.this_cancal_update_error),e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes every long press, so no click follows it.
        switch(v.getId()) {
            case R.id.cycleCenter:
                try {
                    String className = "com.android.systemui.egg.MLandActivity";
                    // API 22 and earlier use the older class name. Any failure falls back to a
                    // toast and the balloon animation.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
                        className = "com.android.systemui.egg.LLandActivity";
                    }
                    MyTool.goApp(this, "com.android.systemui", className);
                    String tipArr[] = {getString(R.string.egg_text_one), getString(R.string.egg_text_two), getString(R.string.egg_text_three), getString(R.string.egg_text_four)};
                    Toast.makeText(MainActivity.this, tipArr[Sd.rand.nextInt(tipArr.length)], Toast.LENGTH_SHORT).show();
                }catch(Exception e) {
                    MyTool.ToastTip(MainActivity.this, getString(R.string.itchy));
                    playQiQiuAnim();
                }
                break;
            case R.id.downloadpro_btn:
                try {
                    File romFile;
                    File romFileTemp;
                    StringBuffer sb = new StringBuffer();
                    sb.append(filePathCommon.getFilePath()).append(File.separator);
                    sb.append(Sd.ROM_SAVE_PATH).append(File.separator);
                    sb.append(Sd.ENC_FILE_START).append(romFileName);
                    romFile = new File(sb.toString());
                    StringBuffer sb1 = new StringBuffer();
                    sb1.append(filePathCommon.getFilePath()).append(File.separator);
                    sb1.append(Sd.ROM_SAVE_PATH).append(File.separator);
                    sb1.append(romFileName);
                    romFileTemp = new File(sb1.toString());
                    // With a task, removeDownload decides whether to ask. Without one, leftover
                    // raw or stored files, or any bytes in the save folder, still trigger the
                    // confirmation.
                    if (downloadTask != null) {
                        removeDownload();
                    } else if ((romFile != null && romFile.exists()) || (romFileTemp != null && romFileTemp.exists()) || MyTool.getAllFilesLength(new File(ROM_SAVE_PATH)) > 0) {
                        ConfirmRemoveDownloadTip();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    MyTool.ToastTip(this, R.string.program_exception_e1);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void showWarnAltDialog(int type, String text) {
        // Cancels the spinner timer without clearing the field, then shows the dialog; type 3 is
        // the OK style.
        if(timeeer != null)
            timeeer.cancel();
        MyTool.showAltDialog(MainActivity.this, type, text);
    }
    public void showOkAltDialog(String text) {
        if(timeeer != null)
            timeeer.cancel();
        MyTool.showAltDialog(MainActivity.this, 3, text);
    }
    private void buyTip() {
        try {
            // Shows the ROM price from rom. Yes starts a spinner with a 60 s timer, then
            // buyRomTask after 1.4 s.
            pDialog2 = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
            pDialog2.setTitleText(getString(R.string.buy_rom_ask));
            pDialog2.setCancelText(getString(R.string.cancel));
            pDialog2.setConfirmText(getString(R.string.ok));
            pDialog2.setContentText(String.format(getString(R.string.buy_rom_tip), rom.getRomMoney()));
            pDialog2.showCancelButton(true);
            pDialog2
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE).setTitleText(getString(R.string.buy_roming));
                    pDialog.setCancelable(true);
                    timeeer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            pDialog.getProgressHelper().setBarColor(Sd.randomColor.randomColor());
                        }
                        @Override
                        public void onFinish() {
                        }
                    }.start();
                    pDialog.show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            buyRomTask buyRomTask = new buyRomTask();
                            buyRomTask.start();
                        }
                    }, 1400);
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
            MyTool.ToastTip(MainActivity.this,R.string.program_exception_e3);
        }
    }

    public void queryUserPhoto() {
        // Fetches the avatar only when the user's photo URL is set and differs from the one last
        // used; userPhotoUrl is updated before the fetch.
        final File userPhotoFile = new File(filePathCommon.getSavePath(Sd.userPicFilePath_AP));
        try {
            if (userLoginEntity != null && !MyTool.isEmpty(userLoginEntity.getUserPhoto())
                    && !userLoginEntity.getUserPhoto().equals(userPhotoUrl)) {
                userPhotoUrl = userLoginEntity.getUserPhoto();
                // The default URL means a bundled asset, which is copied into the avatar file
                // instead of being downloaded.
                if (Sd.DEFAULT_USER_LOCAL_PHOTO_URL.equals(userPhotoUrl)) {
                    MyTool.printLog("queryUserPhoto", "============use DEFAULT_USER_LOCAL_PHOTO_URL");
                    if (userPhotoFile.exists()) {
                        userPhotoFile.delete();
                    }
                    MyTool.saveAssetsFile(instance, userPhotoUrl, userPhotoFile);
                } else {
                    // A random UUID token makes each request URL unique. The referer header is the
                    // same one used for ROM downloads.
                    Request request = new Request.Builder()
                            .url(userPhotoUrl.concat("?token=").concat(UUID.randomUUID().toString()))
                            .addHeader("referer", "http://ota-referer.example/ota/README-zh.md").build();
                    OkHttpUtil.getOkhttpclient().newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (userPhotoFile.exists()) {
                                userPhotoFile.delete();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            File photoFilePath = new File(filePathCommon.getSavePath(Sd.userPicFilePath_AP));
                            // Writes only when the body is longer than 100 bytes and its length
                            // differs from the cached file. An unknown length (-1) fails the test,
                            // and the cached file is then deleted.
                            if (response.body().byteStream() != null && response.body().contentLength() > 100
                                    && photoFilePath.length() != response.body().contentLength()) {
                                File userPicDir = new File(filePathCommon.getFilePath() + File.separator + Sd.USER_PHOTO_SAVE_PATH);
                                InputStream is = null;
                                FileOutputStream fos = null;
                                try {
                                    if (!userPicDir.exists() && !userPicDir.mkdirs()) {
                                        System.out.println("Unable to create external cache directory");
                                    }
                                    if (userPhotoFile.exists()) {
                                        userPhotoFile.delete();
                                    }
                                    byte[] buf = new byte[2048];
                                    is = response.body().byteStream();
                                    // Writes user.png in the user photo folder and then posts 15
                                    // so the new avatar is shown.
                                    File file = new File(userPicDir.getPath(), "user.png");
                                    fos = new FileOutputStream(file);
                                    int len;
                                    while ((len = is.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                    }
                                    fos.flush();
                                    Message msg6 = new Message();
                                    msg6.what = 15;
                                    handler.sendMessage(msg6);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    File photoFilePath2 = new File(filePathCommon.getSavePath(Sd.userPicFilePath_AP));
                                    if (photoFilePath2.exists()) {
                                        photoFilePath2.delete();
                                    }
                                } finally {
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            } else if (photoFilePath.length() == response.body().contentLength()) {
                                System.out.println("存在相同头像，缓存img....");
                            } else if (userPhotoFile.exists()) {
                                userPhotoFile.delete();
                            }
                            response.close();
                        }
                    });
                }
                // Posts 15 right away as well, which shows whatever file exists now; the network
                // callback posts 15 again after it writes.
                if (handler != null) {
                    Message msg6 = new Message();
                    msg6.what = 15;
                    handler.sendMessage(msg6);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (userPhotoFile.exists()) {
                userPhotoFile.delete();
            }
            if (handler != null) {
                Message msg7 = new Message();
                msg7.what = 15;
                handler.sendMessage(msg7);
            }
        }
    }

    private final class initTask extends Thread {
        /**
         * Runs on a worker thread started by checkPermission. It binds views, creates animations,
         * reads the device model and ODM value, attaches listeners, then posts UI work and starts
         * the first check.
         */
        @Override
        public void run() {
            try {
                curr_rom_ver = (TextView) findViewById(R.id.rom_curr_ver);
                see_update_log_btn = (Button) findViewById(R.id.see_update_log_btn);
                qiqiu = (FrameLayout) findViewById(R.id.myQiQiu);
                swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_srl);
                commAnim = new TranslateAnimation(0, 0, 520, 0);//从下方移入
                commAnim.setFillAfter(false);
                commAnim.setDuration(440);
                odm = OTAConfig.getInstance(MainActivity.this).getOtaOdmInfo();
                myPhoneModel = MyTool.getSunOTAPhoneModel(MainActivity.this);
                // The same balloon animation as in initQiQiu, created here if initQiQiu has not
                // yet done so.
                if(scaleAnimation == null){
                    scaleAnimation = new ScaleAnimation(0.1f,1.0f,0.1f,1.0f,Animation.RELATIVE_TO_SELF,0.8f,Animation.RELATIVE_TO_SELF,0.5f);
                    scaleAnimation.setDuration(2000);
                    scaleAnimation.setRepeatCount(0);
                    scaleAnimation.setInterpolator(new OvershootInterpolator());
                    scaleAnimation.setFillAfter(false);
                }
                setListener();
                // The first-run guide is queued once, and the flag is persisted so later launches
                // skip it.
                boolean isShowGuide = AppConfig.getIsShowGuide(MainActivity.this);
                if(!isShowGuide) {
                    Message msg = new Message();
                    msg.what = 42;
                    handler.sendMessage(msg);
                    AppConfig.persistIsShowGuide(true,MainActivity.this);
                }
                // cycleLeft_Big is null on this path until initQiQiu runs, so message 44 carries
                // the version text and binds the balloons.
                if(cycleLeft_Big == null) {
                    String currVer = "";
                    if (AppConfig.getIsOpenOfficialUpgrade(MainActivity.this)) {
                        currVer = MyTool.getOfficialShowVersion(MainActivity.this);
                    }else{
                        currVer = MyTool.getSunOTACurrVersion(MainActivity.this);
                    }
                    Message msg3 = new Message();
                    msg3.what = 44;
                    msg3.obj = currVer;
                    handler.sendMessage(msg3);
                }
                // Posts the check only when internet and phone-state access are granted, phone
                // numbers too on API 26 and later, and a network is up.
                if ((ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        (ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED))
                        &&  (OkHttpUtil.checkNetworkState(MainActivity.this))){
                    Message msg = new Message();
                    msg.what = 43;
                    handler.sendMessage(msg);
                    // Uploads device information at most once per 24 hours; for example, 30 hours
                    // since the last upload starts the upload thread.
                    if (System.currentTimeMillis() - AppConfig.getUploadPhoneInfoTime(MainActivity.this) > DateUtils.DAY_IN_MILLIS) {
                        new uploadMTAPhoneInfoTask().start();
                    }else{
                        // When the upload is skipped, this thread still counts as one database
                        // user, so loginTask's count can reach 2 and close the database.
                        synchronized (MainActivity.this) {
                            isUseDbOk += 1;
                            //安全关闭数据库
                            if (isUseDbOk >= 2) {
                                DBTool.closeDBConnection(db);
                                isUseDbOk = 0;
                            }
                        }
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
                MyTool.saveExceptionLog(MainActivity.this, "MainActivity_initTask", e);
            }
        }
    }

    private final class queryUserPhotoTask extends Thread {
        @Override
        public void run() {
            // Keeps the network and file work of queryUserPhoto off the main thread.
            queryUserPhoto();
        }
    }

    private final class loginTask extends Thread {
        @Override
        public void run() {
            try {
                if(isLogin == true && userLoginEntity!=null){
                    if(isLogin == true && userLoginEntity!=null) {
                        Log.d("loginTask", "用户已登录，正在更新头像！");
                        queryUserPhoto();
                    } else {
                        isLogin = false;
                        Log.d(TAG, "没有登录>>>>>");
                        File userPhotoFile = new File(filePathCommon.getSavePath(Sd.userPicFilePath_AP));
                        if (userPhotoFile.exists())  {
                            userPhotoFile.delete();
                            Log.d(TAG, "清理用户头像文件>>>>>");
                        }
                        if (handler != null) {
                            Message msg7 = new Message();
                            msg7.what = 15;
                            handler.sendMessage(msg7);
                        }
                    }
                }else {
                    // Message 15 first shows the cached avatar while the login continues.
                    Message msg4 = new Message();
                    msg4.what = 15;
                    handler.sendMessage(msg4);

                    if(dbUtil == null)
                        dbUtil = new MyDatabaseUtil(MainActivity.this);
                    // Opens or reopens the shared database; the finally block below takes part in
                    // closing it.
                    if(db == null || (!(db.isOpen()))){
                        db = dbUtil.getWritableDatabase();
                    }
                    // isLogin is set but the entity is missing: the local user is reloaded and
                    // only the avatar is refreshed, with no request to the host.
                    if(isLogin == true && userLoginEntity==null){
                        isOnLogin = true;
                        userLoginEntity = DBSqlComm.selectCurrUser(db);
                        if (userLoginEntity != null) {
                            try{
                                queryUserPhoto();
                            }catch(Exception e) {
                                e.printStackTrace();
                                MyTool.saveExceptionLog(MainActivity.this, "MainActivity-AutologinTask-用户画像", e);
                            }
                        }
                    }else {
                        isOnLogin = true;
                        resultEntity = null;
                        userLoginEntity = DBSqlComm.selectCurrUser(db);
                        if (userLoginEntity != null) {
                            Log.d(TAG, "自动登录中....");
                            // Message 10 flashes the border; the finally block's message 11 stops
                            // it.
                            Message msg2 = new Message();
                            msg2.what = 10;
                            handler.sendMessage(msg2);
                            // Sends the stored user name and the password passed through
                            // Sd.enc.encode to the login URL.
                            Map<String, String> map2 = new HashMap<>();
                            map2.put(Sd.CODE_VERSION, Sd.OTA_REQUEST_NET_CODE_VERSION);
                            map2.put("userName", userLoginEntity.getUserName());
                            map2.put("userPass", Sd.enc.encode(userLoginEntity.getUserPass()));
                            resultEntity = OkHttpUtil.okhttpPostResult(OTAConfig.getInstance(MainActivity.this).getOtaHost() + Sd.userLoginForAndroid_URL, map2);
                            if (resultEntity != null) {
                                if (Sd.HTTP_SUCCEED == resultEntity.getCode()) {
                                    Log.d(TAG, "自动登录成功");
                                    isLogin = true;
                                    // isSavePassword exists only locally, so it is copied onto the
                                    // entity parsed from the reply.
                                    String isSavePW = userLoginEntity.getIsSavePassword();
                                    userLoginEntity = JSON.parseObject(resultEntity.getMsg(), UserEntity.class);
                                    userLoginEntity.setIsSavePassword(isSavePW);
                                    // A missing or non-http photo URL is replaced by the default
                                    // local one, so queryUserPhoto copies the bundled asset.
                                    if (MyTool.isEmpty(userLoginEntity.getUserPhoto()) || !userLoginEntity.getUserPhoto().startsWith("http")) {
                                        userLoginEntity.setUserPhoto(Sd.DEFAULT_USER_LOCAL_PHOTO_URL);
                                    }
                                    DBSqlComm.updateUsersTab(db, userLoginEntity);
                                    // The database receives the entity as returned; only the copy
                                    // kept in memory goes through Sd.enc.dncode.
                                    userLoginEntity.setUserPass(Sd.enc.dncode(userLoginEntity.getUserPass()));
                                    queryUserPhoto();
                                    Message ms = new Message();
                                    ms.what = 12;
                                    handler.sendMessage(ms);
                                } else {
                                    // A failure code shows the host's message through case 9; a
                                    // null reply shows the auto-login failure toast through case
                                    // 16.
                                    isLogin = false;
                                    if (handler != null) {
                                        Message msg3 = new Message();
                                        msg3.what = 9;
                                        handler.sendMessage(msg3);
                                    }
                                }
                            } else {
                                isLogin = false;
                                if (handler != null) {
                                    Message msg3 = new Message();
                                    msg3.what = 16;
                                    handler.sendMessage(msg3);
                                }
                                Log.d(TAG, "网络状况不佳，自动登录失败");
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                isLogin = false;
                MyTool.saveExceptionLog(MainActivity.this, "MainActivity-AutologinTask", e);
            } finally{
                // Runs on every path, so the login-in-progress flag, the database count, the
                // border timer and the final border colour are always settled.
                isOnLogin = false;
                synchronized (MainActivity.this) {//两个线程都用完数据库后才关闭，计数不能丢
                    isUseDbOk += 1;
                    if (isUseDbOk >= 2) {
                        DBTool.closeDBConnection(db);
                        isUseDbOk = 0;
                    }
                }
                if (null != timeeer) {
                    timeeer.cancel();
                    timeeer = null;
                }
                if (handler != null) {
                    Message msg3 = new Message();
                    msg3.what = 11;
                    handler.sendMessage(msg3);
                }
            }
        }
    }

    private final class queryRomLinksTask extends Thread {
        /**
         * Asks the host for the download link of a ROM. Message 7 closes the "checking" dialog
         * before the reply code is examined.
         */
        @Override
        public void run() {
            try {
                String userNo = "";
                String userPass = "";
                if (userLoginEntity != null) {
                    userNo = MainActivity.this.userLoginEntity.getUserNo();
                    userPass = MainActivity.this.userLoginEntity.getUserPass();
                }
                Map<String, String> map = new HashMap<>();
                // codeVersion and linkCode are both sent as "3". The user password goes through
                // Sd.enc.encode, and the device IMEI is included.
                map.put("codeVersion", "3");
                map.put("userNo", userNo);
                map.put("userPass", Sd.enc.encode(userPass));
                map.put("imei", MyTool.getIMEI(MainActivity.this));
                map.put("romNo", rom.getRomNo());
                map.put("romType", rom.getRomType());
                map.put("linkCode", "3");
                Result result = OkHttpUtil.okHttpPostNewResult(OTAConfig.getInstance(MainActivity.this).getOtaHost() + "ota/get-rom-links.serv", map);
                Message msg = new Message();
                msg.what = 7;
                handler.sendMessage(msg);
                if (result != null) {
                    // "200" carries an encoded link, which is decoded into rom before download
                    // message 6. A decode failure shows an error through case 5 and stops here.
                    if ("200".equals(result.getCode())) {
                        try {
                            rom.setRomLinks(Sd.enc.dncode((String) result.getMsg()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyTool.saveExceptionLog(MainActivity.this, "MainActivity-queryRomLinksTask", e);
                            if (resultEntity == null)
                                resultEntity = new ResultEntity();
                            resultEntity.setMsg(getString(R.string.dec_rom_links_fail));
                            Message msg2 = new Message();
                            msg2.what = 5;
                            handler.sendMessage(msg2);
                            return;
                        }
                        Message msg2 = new Message();
                        msg2.what = 6;
                        handler.sendMessage(msg2);
                    } else if ("203".equals(result.getCode())) {
                        System.out.println("用户未购买");
                        RomEntity tempRomObj = JSON.parseObject(result.getMsg().toString(), RomEntity.class);
                        rom.setRomMoney(tempRomObj.getRomMoney());
                        rom.setRomNo(tempRomObj.getRomNo());
                        rom.setUserNo(tempRomObj.getUserNo());
                        Message msg2 = new Message();
                        msg2.what = 8;
                        handler.sendMessage(msg2);
                    } else {
                        // Any other code shows the host's message; a null result is reported as a
                        // network timeout.
                        if (resultEntity == null) {
                            resultEntity = new ResultEntity();
                        }
                        resultEntity.setMsg((String) result.getMsg());
                        Message msg2 = new Message();
                        msg2.what = 5;
                        handler.sendMessage(msg2);
                    }
                } else {
                    resultEntity = new ResultEntity(201, getString(R.string.net_timeout));
                    Message msg3 = new Message();
                    msg3.what = 5;
                    handler.sendMessage(msg3);
                }
            } catch(Exception e) {
                // On an exception the dialog is still closed, and a timeout warning is shown
                // through case 5.
                e.printStackTrace();
                Message msg2 = new Message();
                msg2.what = 7;
                handler.sendMessage(msg2);

                resultEntity = new ResultEntity(201, getString(R.string.net_timeout));
                Message msg3 = new Message();
                msg3.what = 5;
                msg3.obj = getString(R.string.net_timeout);
                handler.sendMessage(msg3);
                MyTool.saveExceptionLog(MainActivity.this, "networkTask-queryRomDownloadLink", e);
            }
        }
    }

    private final class encRomTask extends Thread {
        /**
         * Runs after the download completes. It turns the raw file into the prefixed stored file
         * and writes a JSON record that encRomAndInstall reads later.
         */
        @Override
        public void run() {
            File file;
            // Prefers the path saved by startDownloadRom and falls back to the task's target path.
            if (!MyTool.isEmpty(downloadRomPath)) {
                file = new File(downloadRomPath);
            }else {
                file = new File(downloadTask.getTargetFilePath());
            }
            try {
                if (file != null && file.exists()) {
                    // Keeps the screen on and shows the encrypting dialog while the file is
                    // processed.
                    Message msg = new Message();
                    msg.what = 46;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                    Message msg3 = new Message();
                    msg3.what = 29;
                    handler.sendMessage(msg3);

                    String newFilePath = ROM_SAVE_PATH + Sd.ENC_FILE_START + romFileName;
                    JSONObject jsonObject = new JSONObject();
                    // A price of 0 or below is only renamed, with isEncrypt "N". A positive price,
                    // for example 5.0, is encrypted into the new file with isEncrypt "Y".
                    if (rom != null && rom.getRomMoney() <= 0.0) {//不加密
                        file.renameTo(new File(newFilePath));
                        jsonObject.put("isEncrypt", "N");
                    } else {//加密
                        SunOtaRom sunOtaRom = new SunOtaRom("ROM_CIPHER_KEY_PLACEHOLDER");
                        sunOtaRom.encrypt(file, new File(newFilePath), MainActivity.this);
                        jsonObject.put("isEncrypt", "Y");
                    }
                    // The record stores the ROM number, the stored path, the download time, the
                    // version, a fixed encryption marker, the user or "NoLogin", and the MD5 when
                    // known.
                    jsonObject.put("romNo", rom.getRomNo());
                    jsonObject.put("romPath", newFilePath);
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    jsonObject.put("DownloadDate", dateFormat.format(Calendar.getInstance().getTime()));
                    jsonObject.put("romVersion", rom.getRomVersion());
                    jsonObject.put("encryptPassWord", "ENCRYPT_PASSWORD_PLACEHOLDER");
                    jsonObject.put("userNo", MainActivity.this.userLoginEntity == null ? "NoLogin" : MainActivity.this.userLoginEntity.getUserNo());
                    jsonObject.put("SunWeiBo", "example_user");
                    if (rom != null && !MyTool.isEmpty(rom.getMd5())) {
                        jsonObject.put("md5", rom.getMd5());
                    }
                    MyTool.saveToSDCard(jsonObject.toString(), filePathCommon.getSavePath(Sd.ROM_LOG_INFO_FILE_PATH_AP));
                    // After a rename the source file is already gone, so this delete only matters
                    // after encryption.
                    if (file != null && file.exists() && !file.isDirectory()) {
                        file.delete();
                        MyTool.printLog(TAG, "源文件清理成功！");
                    }
                    // Message 30 marks the file ready and may start an automatic install.
                    Message msg4 = new Message();
                    msg4.what = 30;//去安装
                    handler.sendMessage(msg4);
                }
            } catch (Exception e) {
                // Failure reports through case 31 and removes decrypted copies.
                MyTool.saveExceptionLog(MainActivity.this, "encRomTask", e);
                e.printStackTrace();
                Message msg4 = new Message();
                msg4.what = 31;//下载出错
                handler.sendMessage(msg4);
                MyTool.delAllDecRomFile(instance);
            } finally {
                // Always resets the button state (41) and lets the screen sleep again (46 with
                // arg1 2).
                Message msg = new Message();
                msg.what = 41;
                handler.sendMessage(msg);
                Message msgTwo = new Message();
                msgTwo.what = 46;
                msgTwo.arg1 = 2;
                handler.sendMessage(msgTwo);
            }
        }
    }

    private final class buyRomTask extends Thread {
        /**
         * Sends a purchase request for rom. Message 17 closes the spinner, then case 18 or 19
         * reports the outcome using resultEntity.
         */
        @Override
        public void run() {
            try {
                // Cleared first so a stale earlier reply cannot be displayed.
                resultEntity = null;
                Map<String, String> parMap = new HashMap<>();
                parMap.put("codeVersion", "3");
                parMap.put("romNo", rom.getRomNo());
                parMap.put("romType", rom.getRomType());
                parMap.put("userPass", Sd.enc.encode(userLoginEntity.getUserPass()));
                parMap.put("imei", MyTool.getIMEI(MainActivity.this));
                parMap.put("userNo", userLoginEntity.getUserNo());
                resultEntity = OkHttpUtil.okhttpPostResult(OTAConfig.getInstance(MainActivity.this).getOtaHost() + "ota/abuyRom.serv", parMap);
                Message msg2 = new Message();
                msg2.what = 17;//关闭进度框
                handler.sendMessage(msg2);
                if (resultEntity != null) {
                    // Only code 200 counts as bought. A null reply is turned into a 201 timeout
                    // entity for the failure dialog.
                    if (200 == resultEntity.getCode()) {
                        Message msg3 = new Message();
                        msg3.what = 18;//弹出 购买成功
                        handler.sendMessage(msg3);
                    } else {
                        Message msg3 = new Message();
                        msg3.what = 19;//弹出 购买失败
                        handler.sendMessage(msg3);
                    }
                } else {
                    resultEntity = new ResultEntity(201, getString(R.string.net_timeout));
                    Message msg3 = new Message();
                    msg3.what = 19;//弹出 购买失败
                    handler.sendMessage(msg3);
                }
                buyThread = null;
            } catch(Exception e) {
                e.printStackTrace();
                resultEntity = new ResultEntity(201, getString(R.string.net_timeout));
                Message msg3 = new Message();
                msg3.what = 19;//弹出 购买失败
                handler.sendMessage(msg3);
                MyTool.saveExceptionLog(MainActivity.this, "buyRomTask", e);
            }
        }
    }

    private final class installDecRomTask extends Thread {
        /**
         * Installs the stored prefixed file; the same path is passed as the default target for an
         * unencrypted ROM.
         */
        @Override
        public void run() {
            try {
                    String romPath = ROM_SAVE_PATH + Sd.ENC_FILE_START + romFileName;
                    File romFile = new File(romPath);
                    encRomAndInstall(romFile,romPath,romFileName);
            } catch(Exception e) {
                e.printStackTrace();
                MyTool.saveExceptionLog(MainActivity.this, "installDecRomTask", e);
            }
        }
    }

    private final class uploadMTAPhoneInfoTask extends Thread {
        /**
         * Keeps a device record in the database and sends it to the host only when it differs from
         * the stored one. The last check time is saved every time.
         */
        @Override
        public void run() {
            try {

                // Clears decrypted ROM copies left from earlier runs before anything else.
                MyTool.delAllDecRomFile(instance);
                String phoneBrand = Build.BRAND;
                String sn = MyTool.getSerialNumber();
                String phoneModel = Build.MODEL;
                String sdk = Build.VERSION.SDK_INT + "";
                String android = Build.VERSION.RELEASE;
                String imei = MyTool.getIMEI(MainActivity.this);
                String android_ID = "";
                String qq = "";
                String userNo = "";
                if(userLoginEntity != null) {
                    if(!MyTool.isEmpty(userLoginEntity.getUserNo())) {
                        userNo = userLoginEntity.getUserNo();
                    }
                    if(!MyTool.isEmpty(userLoginEntity.getQq())) {
                        qq = userLoginEntity.getQq();
                    }
                }
                // Reads the ROM version through RootTool.getProp using the property name from
                // OTAConfig; null becomes an empty string for the comparisons below.
                String romVersion = RootTool.getProp(OTAConfig.getInstance(MainActivity.this).getRomVersion());
                if(db == null || (!(db.isOpen()))) {
                    db = dbUtil.getWritableDatabase();
                }
                if(imei == null) {
                    imei = "";
                }
                if(romVersion == null) {
                    romVersion = "";
                }
                UserPhoneInfoEntity phone = DBSqlComm.selectCurrPhoneInfo(MainActivity.this, db);
                // Uploads when there is no stored record or when brand, IMEI, model, SDK, QQ, ROM
                // version or user number differ. For example, logging in changes userNo and
                // triggers a new upload.
                if(phone == null || (phone != null && (!phoneBrand.equals(phone.getPhoneBrand()) || !imei.equals(phone.getImei()) || !phoneModel.equals(phone.getPhoneModel()) ||
                        !sdk.equals(phone.getSdk()) || !qq.equals(phone.getQq()) || !romVersion.equals(phone.getRomVersion()) || !userNo.equals(phone.getUserNo())))) {
                    DBSqlComm.deleteCurrPhoneInfo(db);
                    // Stops if the activity has been destroyed; the finally block still counts
                    // this database use.
                    if(instance == null) {
                        return;
                    }
                    TelephonyManager mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    android_ID = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String networkType = mTm.getNetworkType() + "";
                    String phoneNumber = "";
                    try {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                            phoneNumber = mTm.getLine1Number();
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    String operator = MyTool.getOperator(MainActivity.this, mTm);
                    UserPhoneInfoEntity phone1 = new UserPhoneInfoEntity();
                    phone1.setImei(imei);
                    phone1.setSn(sn);
                    phone1.setDeviceId(android_ID);
                    phone1.setPhoneBrand(phoneBrand);
                    phone1.setPhoneModel(phoneModel);
                    phone1.setPhoneNumber(phoneNumber);
                    phone1.setQq(qq);
                    phone1.setNetworkType(networkType);
                    phone1.setSdk(sdk);
                    phone1.setAndroid(android);
                    phone1.setOperator(operator);
                    phone1.setUserNo(userNo);
                    phone1.setRomVersion(romVersion);
                    DBSqlComm.insertCurrPhoneInfo(MainActivity.this, db, phone1);

                    // The upload sends the same values that were just saved, and its reply is not
                    // checked.
                    Map<String, String> parMap = new HashMap<>();
                    parMap.put("romVersion", romVersion);
                    parMap.put("userNo", userNo);
                    parMap.put("qq", qq);
                    parMap.put("imei", imei);
                    parMap.put("sn", sn);
                    parMap.put("operator", operator);
                    parMap.put("phoneNumber", phoneNumber);
                    parMap.put("networkType", networkType);
                    parMap.put("deviceId", android_ID);
                    parMap.put("android", android);
                    parMap.put("sdk", sdk);
                    parMap.put("phoneBrand", phoneBrand);
                    parMap.put("phoneModel", phoneModel);
                    OkHttpUtil.okhttpPostResult(OTAConfig.getInstance(MainActivity.this).getOtaHost() + Sd.auploadUserInfo_URL, parMap);
                    parMap.clear();
                    MyTool.printLog("uploadMTAPhoneInfoTask", "【保存机型信息成功！】");
                }
                // Saved even when nothing changed, so initTask's 24-hour test also limits how
                // often the comparison runs.
                AppConfig.persistUploadPhoneInfoTime(System.currentTimeMillis(), MainActivity.this);
            } catch(Exception e) {
                e.printStackTrace();
                MyTool.saveExceptionLog(MainActivity.this, "MainActivity_uploadMTAPhoneInfoTask", e);
            } finally {
                synchronized (MainActivity.this) {
                    isUseDbOk += 1;
                    if (isUseDbOk >= 2) {
                        DBTool.closeDBConnection(db);
                        isUseDbOk = 0;
                    }
                }
            }
        }
    }

    private final class rebootInstallRomThread extends Thread {
        /**
         * Must be assigned before start(); run reads it at once.
         */
        public String romFilePath;

        @Override
        public void run() {
            try {
                // The system-app build passes the file to RecoverySystem. Decrypted copies are
                // deleted 2.5 s later whether or not that call failed.
                if(Sd.SYSTEM_APP_ODM_INFO.equals(odm)) {
                    try {
                        RecoverySystem.installPackage(MainActivity.this, new File(romFilePath));
                    } catch (Exception e) {
                        tipMsg = getString(R.string.no_system_par);
                        Message msg = new Message();
                        msg.what = 27;
                        handler.sendMessage(msg);
                        MyTool.saveExceptionLog(MainActivity.this, "installDecRomTask-RecoverySystem", e);
                        e.printStackTrace();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyTool.delAllDecRomFile(instance);
                        }
                    },2500);
                }else{
                    int end;
                    // .szip packages run their own update script through installSZipRom. If that
                    // throws, decrypted copies are removed and the exception goes to the outer
                    // catch.
                    if (romFilePath.indexOf(".szip") != -1) {
                        try {
                            end = installSZipRom(romFilePath);
                        }catch (Exception e){
                            MyTool.delAllDecRomFile(instance);
                            throw e;
                        }
                    } else {
                        // Same recovery command file as installChooseRoming, except that the wipe
                        // choice comes from isWipeData.
                        String safePath = escapeShellArg(romFilePath);
                        StringBuffer commandSb = new StringBuffer();
                        if (isWipeData) {
                            commandSb.append("mount -o remount,rw /").append("\n");
                            commandSb.append("umask 0022").append("\n");
                            commandSb.append("mkdir /cache/recovery").append("\n");
                            commandSb.append("rm -rf /cache/recovery/*").append("\n");
                            commandSb.append("touch ").append("/cache/recovery/command").append("\n");
                            commandSb.append("echo -e \"--wipe_data\n--update_package=" + safePath + "\" > ").append("/cache/recovery/command").append("\n");
                        } else {
                            commandSb.append("echo -e \"--update_package=" + safePath + "\" > ").append("/cache/recovery/command").append("\n");
                        }
                        commandSb.append("chmod 755 /cache/recovery/command").append("\n");
                        commandSb.append("umount /").append("\n");
                        commandSb.append("reboot recovery");
                        end = RootTool.rootCommand(commandSb.toString());
                    }
                    // Maps installer results to tipMsg for case 27: 1 is no root, -5 an unzip
                    // failure and -6 a missing script. Other values post nothing.
                    if(1 == end){
                        tipMsg = getString(R.string.no_root);
                        Message msg = new Message();
                        msg.what = 27;
                        handler.sendMessage(msg);
                        MyTool.delAllDecRomFile(instance);
                    }else if(-5 == end){
                        tipMsg = getString(R.string.unrom_fail);
                        Message msg = new Message();
                        msg.what = 27;
                        handler.sendMessage(msg);
                    }else if(-6 == end){
                        tipMsg = getString(R.string.rom_script_error);
                        Message msg = new Message();
                        msg.what = 27;
                        handler.sendMessage(msg);
                    }
                }
            }catch(Exception e) {
                // Any exception is reported as a program error through case 27.
                e.printStackTrace();
                tipMsg = getString(R.string.program_error);
                Message msg = new Message();
                msg.what = 27;
                handler.sendMessage(msg);
            }
        }

    }

    private void encRomAndInstall(File sourceFile, String destFile, String romFileName) {
        // Checks the stored file, decrypts it if the record says it was encrypted, compares the
        // MD5 when rom has one, and hands the result to rebootInstallRomThread.
        try {
            if (sourceFile.exists()) {
                Message keepMsg = new Message();
                keepMsg.what = 46;
                keepMsg.arg1 = 1;
                handler.sendMessage(keepMsg);
                String sFileName = sourceFile.getName().toLowerCase(Locale.CHINA);
                // Only names ending in zip or .img are accepted; anything else posts 28 and stops.
                if (!sFileName.endsWith("zip") && !sFileName.endsWith(".img")) {
                    Message msg = new Message();
                    msg.what = 28;
                    handler.sendMessage(msg);
                    return;
                }
                SunOtaRom sunOtaRom = null;
                // Reads the JSON record that encRomTask wrote. A missing or empty record leads to
                // case 22, and nothing is installed.
                String romInfoJsonStr = MyTool.ReadTxtFile(filePathCommon.getSavePath(Sd.ROM_LOG_INFO_FILE_PATH_AP));
                Log.d("是否加密JSON:", romInfoJsonStr);
                boolean isInstall = true;
                if(romInfoJsonStr != null && !"".equals(romInfoJsonStr)) {
                    JSONObject returnData = JSON.parseObject(romInfoJsonStr);
                    if (returnData != null && "Y".equals(returnData.getString("isEncrypt"))) {
                        Log.d("是否加密JSON:isEncrypt", returnData.getString("isEncrypt"));
                        // Builds other than the "systemApp" ODM need root to decrypt and install.
                        // No root closes the dialogs and shows the no-root tip.
                        if(!"systemApp".equals(odm)){
                            try {
                                if (!RootTool.isHaveRoot()) {
                                    Message msg5 = new Message();
                                    msg5.what = 35;//关闭对话框
                                    handler.sendMessage(msg5);
                                    tipMsg = getString(R.string.no_root);
                                    Message msg = new Message();
                                    msg.what = 27;
                                    handler.sendMessage(msg);
                                    return;
                                }
                            }catch (Exception e){
                                // If the root check itself throws, a timeout toast is also shown
                                // and a root manager app is opened.
                                e.printStackTrace();
                                Message msg5 = new Message();
                                msg5.what = 35;//关闭对话框
                                handler.sendMessage(msg5);
                                tipMsg = getString(R.string.no_root);
                                Message msg = new Message();
                                msg.what = 27;
                                handler.sendMessage(msg);

                                Message msg1 = new Message();
                                msg1.what = 47;
                                handler.sendMessage(msg1);

                                MyTool.goApp(MainActivity.this, "eu.chainfire.supersu", "eu.chainfire.supersu.MainActivity");
                                return;
                            }
                        }
                        // The free internal space must be at least the file size. For example, a
                        // 3.5 GB file with 3 GB free reports the needed size and stops.
                        long sySize = MyTool.getAvailableInternalMemorySize();
                        Log.d("可用空间：",sySize+"，ROM大小："+sourceFile.length());
                        if (sySize < sourceFile.length()) {
                            tipMsg = String.format(getString(R.string.insuffvient_memory), MyTool.convertFileSize(sourceFile.length()));
                            Message msg = new Message();
                            msg.what = 27;
                            handler.sendMessage(msg);
                            return;
                        }
                        // The stored marker must equal the value encRomTask writes; a record with
                        // a different marker gets an "encryption not supported" tip.
                        if (!"ENCRYPT_PASSWORD_PLACEHOLDER".equals(returnData.getString("encryptPassWord"))) {
                            tipMsg = getString(R.string.tip_support_enc);
                            Message msg = new Message();
                            msg.what = 27;
                            handler.sendMessage(msg);
                            return;
                        }
                        try {
                            // Decrypts into ROM_SAVE_PATH + "dec_" + romFileName, removing an
                            // earlier copy first; destFile then points to the decrypted file.
                            File decFile = new File(ROM_SAVE_PATH + "dec_" + romFileName);
                            if (decFile.exists()) {
                                decFile.delete();
                            }
                            destFile = decFile.getPath();
                            sunOtaRom = new SunOtaRom("ROM_CIPHER_KEY_PLACEHOLDER");
                            sunOtaRom.decrypt(sourceFile.getPath(), destFile, MainActivity.this);
                        } catch (Exception e) {
                            MyTool.saveExceptionLog(MainActivity.this, "installDecRomTask", e);
                            e.printStackTrace();
                            isInstall = false;
                            Message ms6 = new Message();
                            ms6.what = 25;
                            handler.sendMessage(ms6);
                        }
                    }
                } else{
                    // Reached only when the record is missing or empty. An unencrypted record
                    // skips the block above, so destFile stays the stored path.
                    isInstall = false;
                    Message ms6 = new Message();
                    ms6.what = 22;
                    handler.sendMessage(ms6);
                }
                if (isInstall) {
                    // Compares the MD5 only when rom supplies one. A mismatch goes to case 26,
                    // where the user may still install.
                    if (rom != null && !MyTool.isEmpty(rom.getMd5())) {
                        if(sunOtaRom == null){
                            sunOtaRom = new SunOtaRom("ROM_CIPHER_KEY_PLACEHOLDER");
                        }
                        if(rom.getMd5().equals(sunOtaRom.getFileMD5(new File(destFile)))){
                            rebootInstallRomThread installRomThread = new rebootInstallRomThread();
                            installRomThread.romFilePath = destFile;
                            installRomThread.start();
                        }else{
                            Message ms6 = new Message();
                            ms6.what = 26;
                            ms6.obj = destFile;
                            handler.sendMessage(ms6);
                        }
                    }else{
                        rebootInstallRomThread installRomThread = new rebootInstallRomThread();
                        installRomThread.romFilePath = destFile;
                        installRomThread.start();
                    }
                }
            } else {
                tipMsg = getString(R.string.rom_not_exists);
                Message msg = new Message();
                msg.what = 27;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            tipMsg = getString(R.string.program_error);
            Message msg = new Message();
            msg.what = 27;
            handler.sendMessage(msg);
            MyTool.saveExceptionLog(MainActivity.this, "encRomAndInstall", e);
        } finally {
            // Always lets the screen sleep again, matching the keep-on message sent at the start.
            Message msg = new Message();
            msg.what = 46;
            msg.arg1 = 2;
            handler.sendMessage(msg);
        }
    }
    private int installSZipRom(String romPath) throws Exception {
        // Extracts a .szip package, edits its update-binary script so it runs from the extracted
        // folder, and runs it as root. Returns -5 when unzipping fails, -6 when the script is
        // missing, and otherwise the RootTool result.
        MyTool.printLog(TAG, "================romPath："+romPath);
        File romFile = new File(romPath);
        StringBuffer buffer = new StringBuffer(ROM_SAVE_PATH);
        // Strips whitespace and keeps the part before the first dot; for example "My ROM.v2.szip"
        // is extracted into ROM_SAVE_PATH + "MyROM".
        String fileName = romFile.getName().replaceAll("\\s*|\t|\r|\n", "");
        if(fileName.indexOf(".") != -1) {
            buffer.append(fileName.substring(0, fileName.indexOf(".")));
        }else{
            buffer.append(fileName);
        }
        String decompressDir = buffer.toString();
        MyTool.printLog(TAG, "================decompressDir："+decompressDir);
        boolean isOk = false;
        try{
            // An exception is logged and treated as a failed unzip, which returns -5.
            isOk = ZipUtils.unZipFile(romPath, decompressDir);
        }catch(Exception e){
            e.printStackTrace();
            MyTool.saveExceptionLog(MainActivity.this, TAG,e);
        }
        int end;
        if (isOk) {
            // Standard script location inside a recovery package:
            // META-INF/com/google/android/update-binary.
            buffer.append(File.separator).append("META-INF");
            buffer.append(File.separator).append("com");
            buffer.append(File.separator).append("google");
            buffer.append(File.separator).append("android");
            buffer.append(File.separator).append("update-binary");
            String shFilePath = buffer.toString();
            MyTool.printLog(TAG, "================shFilePath："+shFilePath);
            File shFile = new File(shFilePath);
            if(shFile.exists() && shFile.isFile()){
                String content = MyTool.ReadTxtFile(shFilePath);
                // Takes the first /tmp/<name>/ directory named in the script, matched lazily
                // within one line; for example "/tmp/scripts/bin" yields "/tmp/scripts/".
                Pattern tmpDirPattern = Pattern.compile("/tmp/(.*?)/");//正则表达式
                Matcher matcher = tmpDirPattern.matcher(content);
                String tmpTarget = null;
                while(matcher.find()) {
                    tmpTarget = matcher.group();
                    MyTool.printLog(TAG, "============正则tmpTarget："+tmpTarget);
                    break;
                }
                // Fallback when the regex found nothing usable but "/tmp/" is present. It cuts
                // from there to the next "/" after that prefix; with no further slash the result
                // is empty and no replacement happens.
                if((tmpTarget == null || tmpTarget.length() < 4) && content.indexOf("/tmp/") != -1){
                    tmpTarget = content.substring(content.indexOf("/tmp/"));
                    MyTool.printLog(TAG, "============重新抓取tmpTarget1："+tmpTarget);
                    tmpTarget = tmpTarget.substring(0, tmpTarget.indexOf("/", 5)+1);
                    MyTool.printLog(TAG, "============重新抓取tmpTarget2："+tmpTarget);
                }
                // Recovery passes the package path as the script's third argument. The script is
                // run here without arguments, so ZIP=$3 is replaced by the quoted, escaped path.
                content = content.replace("ZIP=$3", new StringBuilder("ZIP=\"").append(escapeShellArg(romPath)).append("\"").toString());
                // Every "unzip" becomes "#unzip", turning the rest of that line into a shell
                // comment because the files are already extracted.
                content = content.replace("unzip", "#unzip");
                // $API is replaced by the SDK level, for example 28.
                content = content.replace("$API", (Build.VERSION.SDK_INT+""));
                // The script's temporary folder is pointed at the extracted folder, so its paths
                // refer to the unpacked files.
                if(tmpTarget != null && tmpTarget.length() > 0) {//脚本没有/tmp/目录时不替换
                    content = content.replace(tmpTarget, new StringBuilder(decompressDir).append("/").toString());
                }
                boolean isFirstSetPermiss = false;
                // With the smart option off, the script is trusted to set its own permissions.
                // With it on, a script that already uses "chmod " or copies nothing is left alone
                // too.
                if(AppConfig.getIsSmartSetSzip(this)){
                    if(content.indexOf("chmod ") != -1 || content.indexOf("cp") == -1){
                      isFirstSetPermiss = true;
                    }
                    MyTool.printLog(TAG, "=======================isFirstSetPermiss："+isFirstSetPermiss);
                    // Scripts that copy files and reboot or shut down, without any chmod, get
                    // chmod lines generated for every /system/ file in the extracted tree.
                    if((!isFirstSetPermiss) && content.indexOf("chmod ") == -1
                            && content.indexOf("cp") != -1
                            && (content.indexOf("reboot") != -1
                            || content.indexOf("REBOOT") != -1
                            || content.indexOf("shutdown") != -1)){
                        MyTool.printLog(TAG, "=======================智能生成权限...");
                        String parStr;
                        // Anchor word for the insertion point: umount first, then shutdown, then
                        // reboot.
                        if(content.indexOf("umount") != -1){
                            parStr = "umount";
                        }else if(content.indexOf("shutdown") != -1){
                            parStr = "shutdown";
                        }else{
                            parStr = "reboot";
                        }
                        // Each match runs from the anchor word to the end of its line.
                        Pattern fp = Pattern.compile(parStr+"(.*?).*");//正则表达式
                        Matcher fmatcher = fp.matcher(content);
                        String parTmp = null;
                        // Stops at the first match without "umount". With umount as the anchor
                        // every match contains it, so the last umount line is used.
                        while(fmatcher.find()) {
                            parTmp = fmatcher.group();
                            MyTool.printLog(TAG, "============智能匹配parTmp："+parTmp);
                            if(!parTmp.contains("umount")) {
                                break;
                            }
                        }
                        // The generated chmod lines are placed before the anchor line, and every
                        // copy of that line in the script is replaced.
                        if(parTmp != null){
                            StringBuffer perBuffer = new StringBuffer();
                            setFilePermiss(new File(decompressDir),perBuffer);
                            perBuffer.append("\n").append(parTmp);
                            content = content.replace(parTmp, perBuffer.toString());
                            isFirstSetPermiss = true;
                        }
                    }
                }else{
                    isFirstSetPermiss = true;
                }
                // The edited script overwrites the extracted one before it is copied into /tmp.
                MyTool.saveToSDCard(content, shFilePath);
                StringBuffer commandSb = new StringBuffer();
                // Remounts root read-write, prepares /tmp, copies the script to /tmp/update-binary
                // with mode 755, then runs it with sh.
                commandSb.append("mount -o remount,rw /").append("\n");
                commandSb.append("mkdir /tmp").append("\n");
                commandSb.append("chmod 755 /tmp").append("\n");
                String binary = "/tmp/update-binary";
                shFilePath = shFilePath.replace("\\", "/");
                commandSb.append("cp -f \"").append(escapeShellArg(shFilePath)).append("\" ").append(binary).append("\n");
                commandSb.append("chmod 755 ").append(binary).append("\n");
                commandSb.append("umask 0022").append("\n");
                commandSb.append("umount /").append("\n");
                commandSb.append("sh ").append(binary).append("\n");
                // If permissions are still unset, chmod lines are added after the script has run,
                // one for each cp line.
                if((!isFirstSetPermiss) && content.indexOf("chmod ") == -1 && content.indexOf("cp") != -1) {
                    MyTool.printLog(TAG, "============搜索CP Comeing....");
                    // The first group is greedy, so group 2 is the text after the last space on
                    // the line; for example "cp -f a.apk /system/app/a.apk" gives
                    // "/system/app/a.apk".
                    Pattern pattern = Pattern.compile("(cp.*) (.*)");//正则表达式
                    Matcher matcher2 = pattern.matcher(content);
                    while(matcher2.find()) {
                        String cpTarget = matcher2.group(2);
                        MyTool.printLog(TAG, "============搜索CP："+cpTarget);
                        // Names with a dot that are neither .sh nor contain "bin" get 644;
                        // everything else gets 755.
                        if(cpTarget.indexOf(".") != -1 && (cpTarget.indexOf(".sh") == -1) && (cpTarget.indexOf("bin") == -1)){
                            commandSb.append("chmod 644 \"").append(escapeShellArg(cpTarget)).append("\"\n");
                        }else{
                            commandSb.append("chmod 755 \"").append(escapeShellArg(cpTarget)).append("\"\n");
                        }
                    }
                }
                // The closing quote comes before *, so the shell expands the glob and deletes
                // everything inside the save folder, extracted files included.
                commandSb.append("rm -rf \"").append(escapeShellArg(ROM_SAVE_PATH.replace("\\","/"))).append("\"*\n");
                // Adds a reboot only when the edited script contains none.
                if(content.indexOf("reboot") == -1 ){
                    commandSb.append("reboot");
                }
                MyTool.printLog(TAG, "================脚本："+commandSb.toString());
                // Returns this command's result; the extra "umount /" afterwards is run only for
                // its effect.
                end = RootTool.rootCommand(commandSb.toString());
                MyTool.printLog(TAG, "================执行SH结果2："+end);
                RootTool.rootCommand("umount /");
            }else{
                // -6 marks a missing update script and -5 a failed unzip; both callers map these
                // to their tips.
                end = -6;
            }
        }else {
            end = -5;
        }
        return end;
    }

    /**
     * 生成单个系统文件的chmod命令
     * @param file
     */
    private void getSystemFilePermiss(File file, StringBuffer buffer){
        // Appends one chmod line for a path containing "/system/", cut to start at "/system/".
        // Directories get 755, dotted names other than .sh or "bin" get 644 (666 if the path
        // contains "host"), and the rest get 755.
        String path = file.getPath();
        int sIndex = path.indexOf("/system/");
        if(sIndex == -1){
            MyTool.printLog(TAG, "path is not system file："+path);
            return;
        }else{
            path = path.substring(sIndex);
            MyTool.printLog(TAG, "setSystemFilePermiss："+path);
        }
        String permissCode;
        // The dot test covers the whole trimmed path, so a dot in a folder name also counts; for
        // example "/system/xbin/tool" gets 755 and "/system/app/Foo/Foo.apk" gets 644.
        if(file.isFile()){
            if(path.indexOf(".") != -1 && (path.indexOf(".sh") == -1) && (path.indexOf("bin") == -1)){
                if(path.indexOf("host") != -1){
                    permissCode = "666";
                }else{
                    permissCode = "644";
                }
            }else{
                permissCode = "755";
            }
        }else{
            permissCode = "755";
        }
        buffer.append("chmod ").append(permissCode).append(" \"").append(escapeShellArg(path)).append("\"\n");
    }

    /**
     * 递归生成目录下系统文件的chmod命令
     * @param rootDir
     */
    private void setFilePermiss(File rootDir, StringBuffer buffer){
        // Walks the tree depth-first and adds the root itself first. A folder whose listFiles
        // returns null adds no children.
        getSystemFilePermiss(rootDir, buffer);
        File[] files = rootDir.listFiles();
        if(files != null && files.length > 0){
            for(File f : files){
                if(f.isDirectory()){
                    setFilePermiss(f, buffer);
                }else{
                    getSystemFilePermiss(f,buffer);
                }
            }
        }
    }
    @Override
    protected void onResume() {
        // Each return to the screen starts auto-login when not logged in, refreshes the avatar
        // when its URL changed, or reloads the user when the entity is missing.
        super.onResume();
        isBackground = false;
        if(!(isLogin == true)) {
            if(isAutoLogin) {
                new loginTask().start();
            }
        }else if(isLogin == true && userLoginEntity != null && userLoginEntity.getUserPhoto() != null && (userPhotoUrl == null || !userLoginEntity.getUserPhoto().equals(userPhotoUrl))){
            new queryUserPhotoTask().start();
        } else if(isLogin == true && userLoginEntity == null) {
            new loginTask().start();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // onStop and onPause both mark the activity as backgrounded so download progress goes to
        // the notification.
        isBackground = true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a download Back keeps the activity alive by sending the task to the background;
        // the menu key opens the popup.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(isBackTask) {
                moveTaskToBack(true);
                return true;
            }
        } else if (KeyEvent.KEYCODE_MENU == keyCode) {
            showPopMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        // Clears the messages and callbacks queued so far before the views are torn down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        try{
            // Pauses the download instead of clearing it, so the partial file stays for a later
            // resume.
            if(downloadTask != null){
                FileDownloader.getImpl().pause(downloadTask.getId());
            }
            if(mNotifyManager != null){
                mNotifyManager.cancel(Sd.HAVA_UPDATE_NOTIFICATION_ID);
                mNotifyManager.cancel(Sd.ROM_DOWNLOAD_NOTIFICATION_ID);
            }
            DBTool.closeDBConnection(db);
            // Stops and blanks the page, removes the view tree, then destroys the WebView.
            if (otaWebView != null) {
                otaWebView.stopLoading();
                otaWebView.getSettings().setJavaScriptEnabled(false);
                otaWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                otaWebView.removeAllViews();
                mWebViewWithProgress.removeAllViews();
                main_web_status_two_layout.removeAllViews();
                otaWebView.destroy();
            }
            if(userIconDrawable != null){
                userIconDrawable.setCallback(null);
            }

            // Drops the ROM and user references and replaces the layout with an empty view so the
            // old views can be released.
            rom = null;
            userLoginEntity = null;
            Debug.stopMethodTracing();
            setContentView(R.layout.empty_view);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                releaseInstance();
            }
            unregisterIfyReceiver();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Cleared after the try block so it is reset even if teardown throws.
        downloadTask = null;
    }

    protected static boolean isIfy;
    /**
     * Registered in onCreate. unregisterIfyReceiver nulls it after unregistering, so a second call
     * does nothing.
     */
    private IfyBroadcastReceiver ifyChangedReceiver;

    public static boolean isIfy() {
        return isIfy;
    }

    public static void setIfy(boolean isIfy) {
        MainActivity.isIfy = isIfy;
    }

    public void unregisterIfyReceiver() {
        if (ifyChangedReceiver != null) {
            this.unregisterReceiver(ifyChangedReceiver);
            ifyChangedReceiver = null;
        }
    }
}
