/*
 * Runs one update check off the main thread and hands the outcome back to the main activity.
 * getInstance keeps one shared task and stores the caller's source flag and first-check flag in
 * static fields before execute. doInBackground either fetches a ROM description from an official
 * URL, or posts device details to the OTA host; on that second path it may also load developer
 * info and common settings into shared static fields. onPostExecute reads the stored result code
 * and the returned ROM to choose between forwarding the ROM to the activity handler, reporting
 * that the system is current, or showing an error dialog. Each finished run clears the singleton,
 * so the next getInstance builds a fresh task.
 */
package com.sun.ota.tasks;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hss01248.notifyutil.NotifyUtil;
import com.hss01248.notifyutil.builder.MediaSoundBuilder;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.MainActivity;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.entity.QueryDeveloperInfoEntity;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.beizikeji.ota.entity.RomEntity;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.dialogs.WaitDialogHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CheckUpdateTask extends AsyncTask<Context, Void, RomEntity> {

    /**
     * Shared task handed out by getInstance; it is set back to null after a run because an
     * AsyncTask instance can be executed only once.
     */
    private static CheckUpdateTask mInstance = null;
    /**
     * Looked up lazily from MainActivity.instance in both doInBackground and onPostExecute, and
     * cleared at the end of a run so the task keeps no activity reference.
     */
    private MainActivity maInstance;
    private Context mContext;
    /**
     * Receives show and close messages for the wait dialog; its pending messages are dropped
     * whenever the task tears down.
     */
    private final Handler mHandler = new WaitDialogHandler();
    /**
     * When true, the wait dialog is never shown and the random "latest" tip dialog is skipped.
     */
    private boolean mIsBackgroundThread;
    /**
     * Zero marks a first check: no 400 ms delay, common config is fetched, a toast replaces the
     * tip dialog, and message 4 is sent at the end.
     */
    private static int isFirstCheck = 0;
    protected boolean isOpenOfficial;
    /**
     * Kept in a field because doInBackground returns only the ROM, while onPostExecute also needs
     * the server code, for example "203".
     */
    private com.sun.beizikeji.ota.entity.Result result;
    /**
     * The value "Top" suppresses the wait dialog and enables the status bar notification when an
     * update is found.
     */
    private static String isFromTop;

    private CheckUpdateTask(boolean isBackgroundThread) {
        this.mIsBackgroundThread = isBackgroundThread;
    }

    /**
     * isTop and isFirst overwrite the static fields even when an existing instance is returned,
     * whereas isBackgroundThread takes effect only when a new instance is created.
     */
    public static CheckUpdateTask getInstance(boolean isBackgroundThread, String isTop, int isFirst) {
        if (mInstance == null) {
            mInstance = new CheckUpdateTask(isBackgroundThread);
        }
        isFromTop = isTop;
        isFirstCheck = isFirst;
        return mInstance;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    protected RomEntity doInBackground(Context... params) {
        RomEntity rom = null;
        try {
            mContext = params[0];
            if (maInstance == null) {
                maInstance = MainActivity.instance;
            }
            if (!"Top".equals(isFromTop)) {
                showWaitDialog();
            }

            // The official path returns early, skipping the developer and common-config requests;
            // the finally block below still hides the dialog.
            isOpenOfficial = AppConfig.getIsOpenOfficialUpgrade(mContext);
            if (isOpenOfficial) {
                try {
                    Thread.sleep(450);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    result = OkHttpUtil.okHttpGetNewResult(MyTool.getOfficialOTAUrl(mContext));
                    // Success requires the string code to equal Sd.HTTP_SUCCEED_STR; otherwise rom
                    // stays null and onPostExecute falls into the code checks.
                    if (result != null && Sd.HTTP_SUCCEED_STR.equals(result.getCode())) {
                        rom = JSON.parseObject(result.getMsg().toString(), RomEntity.class);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    MyTool.saveExceptionLog(mContext,"存储",e);
                }
                return rom;
            }

            try {
                // Only repeat checks wait 400 ms; a first check (isFirstCheck == 0) sends its
                // request at once.
                if (isFirstCheck != 0) {
                    Thread.sleep(400);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                MyTool.saveExceptionLog(mContext, "CheckUpdateTask-doInBackground-sleep", e);
            }

            try {
                String sunOTARomIntVersion = MyTool.getSunOTARomIntVersion(mContext);

                //服务器连接
                Map<String, String> requestParams = new HashMap<>();
                // This map is reused for the developer query below, with userNo possibly replaced
                // by the ROM owner's number.
                requestParams.put("phoneModel", MyTool.getSunOTAPhoneModel(mContext));
                requestParams.put("currVersion", MyTool.getSunOTACurrVersion(mContext));
                requestParams.put("romSeries", MyTool.getSunOTARomSeries(mContext));
                requestParams.put("userNo", MyTool.getSunOTARomDeveloper(mContext));
                requestParams.put("imei", MyTool.getIMEI(mContext));
                requestParams.put("romIntVersion", sunOTARomIntVersion);

                //结果
                result = OkHttpUtil.okHttpPostNewResult(MyTool.config.getOtaHost() + "ota/get-ota-info.serv", requestParams);

                String jsonResult = "";

                if (result != null && Sd.HTTP_SUCCEED_STR.equals(result.getCode())) {
                    jsonResult = result.getMsg().toString();

                    rom = JSON.parseObject(jsonResult, RomEntity.class);

                    if (rom != null) {

                        //文件名为空但有下载链接时，按ROM编号生成文件名
                        if (MyTool.isEmpty(rom.getmRomFileName()) && !MyTool.isEmpty(rom.getRomLinks()) && !MyTool.isEmpty(rom.getRomNo())) {
                            rom.setmRomFileName(rom.getRomNo()+"S.zip");
                        }

                        //去除文件名的空格
                        if (!MyTool.isEmpty(rom.getmRomFileName())) {
                            // \s* matches any run of whitespace, so "My Rom 1.zip" becomes
                            // "MyRom1.zip"; the other alternatives are already covered by \s.
                            rom.setmRomFileName(rom.getmRomFileName().replaceAll("\\s*|\t|\r|\n", ""));
                        }

                        MyTool.printLog("HTML链接：", rom.getRomHtmls());

                    }

                } else {
                    // rom stays null here, but result is still stored so onPostExecute can tell a
                    // "203" code from other failures.
                    Log.d("CheckUpdateTask", "No update.");
                    if (result != null) {
                        Log.d("CheckUpdateTask", "return code is:" + result.getCode());
                    }
                }


                try {
                    //这里是第一次抓取开发者信息
                    if (Sd.developerName == null && maInstance != null && !maInstance.isFinishing()) {
                        try {
                            //发送查询开发者信息请求
                            if (rom != null) {
                                // Replaces the locally configured userNo with the owner of the
                                // returned ROM.
                                requestParams.put("userNo", rom.getUserNo());
                            }
                            ResultEntity developerResult = OkHttpUtil.okhttpPostResult(MyTool.config.getOtaHost() + "ota/queryDeveloperByID2.serv", requestParams);
                            if (developerResult != null) {
                                // This endpoint returns a ResultEntity whose code is compared
                                // numerically with Sd.HTTP_SUCCEED, unlike the string code of the
                                // update request.
                                if (Sd.HTTP_SUCCEED == developerResult.getCode()) {
                                    QueryDeveloperInfoEntity developerInfo = JSON.parseObject(developerResult.getMsg(), QueryDeveloperInfoEntity.class);
                                    if (developerInfo != null) {

                                        Sd.developerName = developerInfo.getUserName();

                                        if (developerInfo.getQq() != null) {
                                            Sd.developerQQ = developerInfo.getQq();
                                        }
                                        if (developerInfo.getWeibo() != null) {
                                            Sd.developerWeiBo = developerInfo.getWeibo();
                                        }

                                        try {
                                            //计划日期为空则清除存储的天数，否则存储距今的天数
                                            if (!MyTool.isEmpty(developerInfo.getRomUpdatePlanDate())) {

                                                //当天的日期
                                                Calendar calendar = Calendar.getInstance();
                                                // Stores the day count between today's formatted
                                                // date and the plan date, writing only when it
                                                // differs from the saved value.
                                                int days = MyTool.daysBetween(Sd.dateFormatForDate.format(calendar.getTime()), developerInfo.getRomUpdatePlanDate());
                                                if (days != AppConfig.getRomUpdatePlanDay(mContext)) {
                                                    AppConfig.persistRomUpdatePlanDay(days, mContext);
                                                }
                                            } else {
                                                // -1 marks "no plan date"; it is written only if the
                                                // stored value is still above -1.
                                                if (AppConfig.getRomUpdatePlanDay(mContext) > -1) {
                                                    AppConfig.persistRomUpdatePlanDay(-1, mContext);
                                                }
                                            } //if has rom update plan date
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } //if developer info not null
                                }
                            }
                        } catch (Exception e) {
                            MyTool.saveExceptionLog(mContext, "CheckUpdateTask-查询开发者信息", e);
                            MyTool.printLog("查询开发者信息", e.toString());
                        }
                    }
                    //首次检查时更新公共配置
                    if (isFirstCheck == 0) {
                        // Runs only on a first check and sends no parameters beyond the query
                        // string.
                        ResultEntity commConfigResult = OkHttpUtil.okhttpPostResult(MyTool.config.getOtaHost() + "ota/get_comm_par.serv?codeVersion=3", null);
                        if (commConfigResult != null) {
                            if (Sd.HTTP_SUCCEED == commConfigResult.getCode()) {
                                JSONObject returnData = JSONObject.parseObject(commConfigResult.getMsg());
                                if (returnData != null) {
                                    String buyFlowUrl = returnData.getString("CZ_SHOP_TB_URL");
                                    if (buyFlowUrl != null) {
                                        // Each shop URL replaces the shared value only when the
                                        // key is present; equals is called on the current value,
                                        // so these shared fields must already be non-null.
                                        if (!Sd.shopUrl.equals(buyFlowUrl)) {
                                            Sd.shopUrl = buyFlowUrl;
                                        }
                                    }
                                    String buyFlowAppUrl = returnData.getString("CZ_SHOP_APP_TB_URL");
                                    if (buyFlowAppUrl != null) {
                                        if(!Sd.shopAppUrl.equals(buyFlowAppUrl)) {
                                            Sd.shopAppUrl = buyFlowAppUrl;
                                        }
                                    }
                                    String payFlowCardUrl = returnData.getString("AUTO_CZ_SHOP_TB_URL");
                                    if (payFlowCardUrl != null) {
                                        if (!Sd.payCardshopUrl.equals(payFlowCardUrl)) {
                                            Sd.payCardshopUrl = payFlowCardUrl;
                                        }
                                    }
                                    String payFlowCardAppUrl = returnData.getString("AUTO_CZ_SHOP_APP_TB_URL");
                                    if (payFlowCardAppUrl != null) {
                                        if (!Sd.payCardshopAppUrl.equals(payFlowCardAppUrl)) {
                                            Sd.payCardshopAppUrl = payFlowCardAppUrl;
                                        }
                                    }
                                    String serviceUrl = returnData.getString("SUNOTA_SERVICE_URL");
                                    // Unlike the shop URLs, the service URL is applied only when
                                    // it is non-empty.
                                    if (!MyTool.isEmpty(serviceUrl)) {
                                        MyTool.config.setUrl(serviceUrl);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    MyTool.saveExceptionLog(mContext, "CheckUpdateTask-updateCommConfig", e);
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                MyTool.saveExceptionLog(mContext, "CheckUpdateTask-doInBackground", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
            MyTool.saveExceptionLog(mContext, "存储", e);
        } finally {
            // Runs on every exit, including the official early return and caught exceptions, so a
            // shown wait dialog is always asked to close.
            hideWaitDialog();
        }

        return rom;
    }

    /**
     * Reports that no newer system exists; if the activity is gone it only clears state, and
     * onPostExecute still continues with its own cleanup.
     */
    protected void systemIsLatest(){
        try {
            if (maInstance == null || maInstance.isFinishing()) {
                mHandler.removeCallbacksAndMessages(null);
                maInstance = null;
                mInstance = null;
                return;
            }

            // Repeat checks show a random tip from the string array (foreground tasks only) plus
            // an official-mode toast; a first check shows a single toast chosen by mode.
            if (isFirstCheck != 0) {
                String[] updataTipArr = maInstance.getResources().getStringArray(R.array.system_update_tip_array);
                if (!mIsBackgroundThread && mContext != null) {
                    if (maInstance != null && !maInstance.isFinishing()) {
                        MyTool.showAltDialog(mContext, 3, updataTipArr[Sd.rand.nextInt(updataTipArr.length)]);
                    }
                }
                if (isOpenOfficial) {
                    MyTool.ToastTip(mContext, R.string.use_official_tip);
                }
            }else{
                if (isOpenOfficial) {
                    MyTool.ToastTip(mContext, R.string.official_already_new_tip);
                }else{
                    MyTool.ToastTip(mContext, R.string.system_update_tip);
                }
            }

            // Message 23 is posted on every path that gets this far, first check or not.
            if (maInstance != null && maInstance.handler != null) {
                Message msg = new Message();
                msg.what = 23;
                msg.obj= null;
                maInstance.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            MyTool.saveExceptionLog(mContext, "CheckUpdateTask-onPostExecute", e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(RomEntity rom) {
        super.onPostExecute(rom);

        try {
            if (maInstance == null) {
                maInstance = MainActivity.instance;
            }
            if (maInstance != null && maInstance.swipeRefreshLayout != null && maInstance.handler != null) {
                // Message 20 is sent only while the refresh indicator is still spinning.
                if (maInstance.swipeRefreshLayout.isRefreshing()) {
                    Message msgTmp = new Message();
                    msgTmp.what = 20;
                    maInstance.handler.sendMessage(msgTmp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An update needs a success code, a parsed ROM and non-empty links; a success with empty
        // links goes to the "latest" branch.
        if (result != null && Sd.HTTP_SUCCEED_STR.equals(result.getCode()) && rom != null) {
            if (!MyTool.isEmpty(rom.getRomLinks())) { //有升级

                //显示通知栏 角标
                try {
                    // The notification appears only for "Top" checks, while the launcher badge is
                    // set to 1 in every case.
                    if("Top".equals(isFromTop)) {
                        showNotification(mContext);
                    }
                    ShortcutBadger.applyCount(mContext,1); //桌面角标
                }catch (Exception e){
                    e.printStackTrace();
                }

                if (maInstance != null && rom != null && !maInstance.isFinishing() && maInstance.handler != null) {

                    // Message 40 is sent before message 1, so the handler processes it first.
                    if (maInstance.webViewStub == null) {
                        Message msgTmp = new Message();
                        msgTmp.what = 40;
                        maInstance.handler.sendMessage(msgTmp);
                    }

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = rom;
                    maInstance.handler.sendMessage(msg);
                    // Cleared here so the ROM result is not reused; the tail clears it again.
                    result = null;
                } else if (maInstance != null && !maInstance.isFinishing()) {
                    if (isFirstCheck != 0) {
                        MyTool.showAltDialog(mContext, 1,mContext.getString(R.string.check_error_please_angin_check));
                    }
                } else {
                    // The activity is gone: state is dropped and, if the screen is on and auto
                    // download is enabled, MainActivity is reopened; the return skips the tail.
                    try {
                        mHandler.removeCallbacksAndMessages(null);
                        maInstance = null;
                        mInstance = null;

                        if (MyTool.isScreenOn(mContext)) {
                            if (AppConfig.getIsOpenAutoDownload(mContext)) {
                                MyTool.goActivity(mContext, MainActivity.class.getName());
                            }
                        }
                        return;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else { //最新系统
                systemIsLatest();
                MyTool.delAllDecRomFile(mContext);
                ShortcutBadger.removeCount(mContext); //去除角标显示
            }

        } else if (result != null && "203".equals(result.getCode())) {
            systemIsLatest();
            MyTool.delAllRomFile(mContext);
        } else {

            // Any other outcome shows an error dialog, using the server message when one exists
            // and the network hint otherwise.
            if (maInstance == null || maInstance.isFinishing()) {
                mHandler.removeCallbacksAndMessages(null);
                maInstance = null;
                mInstance = null;
                return;
            }

            if (result != null && result.getMsg() != null) {
                MyTool.showAltDialog(mContext, 1, (String)result.getMsg());
            } else {
                MyTool.showAltDialog(mContext, 1,mContext.getString(R.string.check_error_please_check_net));
            }
        }

        // Message 4 is sent only after a first check.
        if (maInstance != null && !maInstance.isFinishing() && maInstance.handler != null && isFirstCheck == 0) {
            Message msg = new Message();
            msg.what = 4;
            maInstance.handler.sendMessage(msg);
        }
        // Drops pending dialog messages and every Context and activity reference, and releases the
        // singleton for the next getInstance.
        mHandler.removeCallbacksAndMessages(null);
        result = null;
        mContext = null;
        maInstance = null;
        mInstance = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Only the singleton is released; result, mContext and maInstance stay as they were.
        mInstance = null;
    }

    private void showWaitDialog() {
        if (!mIsBackgroundThread && maInstance != null && !maInstance.isFinishing()) {
            // The Context travels as msg.obj, presumably so WaitDialogHandler can build or find
            // the dialog.
            Message msg = mHandler.obtainMessage(WaitDialogHandler.MSG_SHOW_DIALOG);
            msg.obj = mContext;
            mHandler.sendMessage(msg);
        }
    }

    private void hideWaitDialog() {
        // Unlike showWaitDialog, closing also needs mContext, which is null if doInBackground
        // failed before reading params[0].
        if (!mIsBackgroundThread && mContext != null && maInstance != null && !maInstance.isFinishing()) {
            Message msg = mHandler.obtainMessage(WaitDialogHandler.MSG_CLOSE_DIALOG);
            msg.obj = mContext;
            mHandler.sendMessage(msg);
        }
    }

    private void showNotification(Context context) {
        if (context != null) {
            try {
                // NotifyUtil is initialised on first use, or again when its context or manager is
                // missing.
                if (NotifyUtil.context == null || NotifyUtil.getNm() == null) {
                    NotifyUtil.init(context);
                }
                boolean isSound = AppConfig.getIsNofSound(context); //通知是否带声音
                MediaSoundBuilder builder = NotifyUtil.buildSundMedia(Sd.HAVA_UPDATE_NOTIFICATION_ID, R.mipmap.ic_launcher, context.getString(R.string.app_name), context.getString(R.string.notification_message), isSound);
                builder.setBigIcon(R.drawable.ic_launcher);
                PendingIntent pi = NotifyUtil.buildIntent(MainActivity.class);
                // The notification is shown only when a PendingIntent to MainActivity could be
                // built.
                if (pi != null) {
                    builder.setContentIntent(pi);
                    builder.show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
