/*
 * Checks a server in the background for a newer ROM build and, when it finds one, posts a
 * notification, sets a launcher badge and may open MainActivity. doInBackground builds the request
 * parameters and posts them to the OTA host. On a success code it parses the message into a
 * RomEntity and keeps the raw result in a field that onPostExecute checks again. onPostExecute
 * decides on an upgrade by comparing integer versions, or by a string version check when series
 * and model match. Otherwise it calls MyTool.delAllDecRomFile. The static instance from
 * getInstance is cleared after each run or cancellation, so the next call creates a new task,
 * since an AsyncTask can execute only once.
 */
package com.sun.ota.tasks;

import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.hss01248.notifyutil.NotifyUtil;
import com.hss01248.notifyutil.builder.MediaSoundBuilder;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.MainActivity;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.entity.RomEntity;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.configs.OTAVersion;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CheckUpdateTaskForTask extends AsyncTask<Context, Void, RomEntity> {
    /**
     * Shared task handed out by getInstance; onPostExecute and onCancelled set it back to null so
     * a finished task is never handed out again.
     */
    private static CheckUpdateTaskForTask mInstance = null;
    private Context mContext;
    private MainActivity maInstance;
    /**
     * Built on the first doInBackground call of an instance and reused afterwards, so its values
     * are read from the device only once per instance.
     */
    private Map<String, String> map = null;
    /**
     * Written on the worker thread and read in onPostExecute on the main thread, which requires
     * both the success code here and a non-null entity before comparing versions.
     */
    private com.sun.beizikeji.ota.entity.Result result;

    public static CheckUpdateTaskForTask getInstance() {
        if (mInstance == null) mInstance = new CheckUpdateTaskForTask();

        return mInstance;
    }

    @Override
    protected RomEntity doInBackground(Context... params) {
        RomEntity romEntity = null;
        try {
            mContext = params[0];
            // With official upgrade mode on, no request is sent and null is returned, which sends
            // onPostExecute to its else branch and MyTool.delAllDecRomFile.
            if (AppConfig.getIsOpenOfficialUpgrade(mContext)) {
                MyTool.printLog("CheckUpdateTaskForTask", "官方系统更新模式已经打开，本次自动检查更新任务终止>>>");
            } else {
                if (maInstance == null) maInstance = MainActivity.instance;
                try {
                    if (map == null) {
                        map = new HashMap<String, String>();
                        map.put(Sd.CODE_VERSION, Sd.OTA_REQUEST_NET_CODE_VERSION);
                        map.put("requestVer", "ST");
                        map.put("phoneModel", MyTool.getSunOTAPhoneModel(mContext));
                        map.put("currVersion", MyTool.getSunOTACurrVersion(mContext));
                        map.put("romSeries", MyTool.getSunOTARomSeries(mContext));
                        map.put("userNo", MyTool.getSunOTARomDeveloper(mContext));
                        map.put("imei", MyTool.getIMEI(mContext));
                        map.put("romIntVersion", MyTool.getSunOTARomIntVersion(mContext));
                        map.put("htmlVersion", "3");
                    }
                    // Any exception from the request or parsing lands in the inner catch, is
                    // logged, and leaves romEntity null.
                    result = OkHttpUtil.okHttpPostNewResult(MyTool.config.getOtaHost() + "ota/get-ota-info.serv", map);
                    if (null != result && Sd.HTTP_SUCCEED_STR.equals(result.getCode())) {
                        // Only a response carrying the success code is parsed; a failed parse
                        // throws into the catch and null is returned.
                        romEntity = JSON.parseObject(result.getMsg().toString(), RomEntity.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyTool.saveExceptionLog(mContext, "CheckUpdateTask-doInBackground", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyTool.saveExceptionLog(mContext, "CheckUpdateTask-doInBackground", e);
        }

        return romEntity;
    }

    @Override
    protected void onPostExecute(RomEntity romEntity) {
        super.onPostExecute(romEntity);
        if (null != result && Sd.HTTP_SUCCEED_STR.equals(result.getCode()) && null != romEntity) {
            if (maInstance == null) maInstance = MainActivity.instance;
            boolean needUpgrade = false;
            String serverVer = romEntity.getRomVersion();
            String localVer = MyTool.getSunOTARomIntVersion(mContext);
            // The numeric comparison comes first: a server romIntVersion of 105 against a local
            // "104" gives needUpgrade true, and 104 against "104" gives false.
            if (null != romEntity.getRomIntVersion() && !MyTool.isEmpty(localVer)) {
                try {
                    needUpgrade = (romEntity.getRomIntVersion() > Double.valueOf(localVer));
                } catch (Exception e) {
                    e.printStackTrace();
                    MyTool.saveExceptionLog(mContext, "CheckUpdateTask-onPostExecute-RomIntVersion", e);
                    // The fallback runs only when both sides report a non-empty series and model
                    // and both pairs are equal, so an entity for another series or model never
                    // sets needUpgrade.
                    if (!MyTool.isEmpty(romEntity.getRomSeries())
                            && !MyTool.isEmpty(romEntity.getPhoneModel())
                            && !MyTool.isEmpty(MyTool.getSunOTARomSeries(mContext))
                            && !MyTool.isEmpty(MyTool.getSunOTAPhoneModel(mContext))
                            && MyTool.getSunOTARomSeries(mContext).equals(romEntity.getRomSeries())
                            && MyTool.getSunOTAPhoneModel(mContext).equals(romEntity.getPhoneModel())) {
                        needUpgrade = OTAVersion.checkServerVersion(serverVer, MyTool.getSunOTACurrVersion(mContext), mContext);
                    }
                }
            } else {
                // The same guarded string check is used when the server sends no integer version
                // or the local integer version is empty.
                if (!MyTool.isEmpty(romEntity.getRomSeries())
                        && !MyTool.isEmpty(romEntity.getPhoneModel())
                        && !MyTool.isEmpty(MyTool.getSunOTARomSeries(mContext))
                        && !MyTool.isEmpty(MyTool.getSunOTAPhoneModel(mContext))
                        && MyTool.getSunOTARomSeries(mContext).equals(romEntity.getRomSeries())
                        && MyTool.getSunOTAPhoneModel(mContext).equals(romEntity.getPhoneModel())) {
                    needUpgrade = OTAVersion.checkServerVersion(serverVer, MyTool.getSunOTACurrVersion(mContext), mContext);
                }
            }
            if (needUpgrade) {
                // Failures of the notification or badge are swallowed, so the auto-open step below
                // still runs.
                try {
                    showNotification(mContext);
                    ShortcutBadger.applyCount(mContext, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // MainActivity is started only when no live instance exists, the screen is on and
                // auto download is enabled; an open activity is left alone.
                if (maInstance == null || maInstance.isFinishing()) {
                    try {
                        if (MyTool.isScreenOn(mContext) && AppConfig.getIsOpenAutoDownload(mContext)) {
                            MyTool.goActivity(mContext, MainActivity.class.getName());
                        }
                        maInstance = null;
                        mInstance = null;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                MyTool.delAllDecRomFile(mContext);
            }
        } else {
            MyTool.delAllDecRomFile(mContext);
        }
        // Cleared on every path, so the next getInstance call returns a new task.
        maInstance = null;
        mInstance = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        maInstance = null;
        mInstance = null;
    }

    /**
     * A null context returns at once. Otherwise NotifyUtil is set up if needed, and the
     * notification plays a sound only when AppConfig.getIsNofSound is true. Tapping it uses a
     * PendingIntent built for MainActivity.
     */
    private void showNotification(Context context) {
        if (context == null)
            return;
        try {
            if (NotifyUtil.context == null || NotifyUtil.getNm() == null) {
                NotifyUtil.init(context);
            }
            boolean isSound = AppConfig.getIsNofSound(context);
            MediaSoundBuilder mediaSoundBuilder = NotifyUtil.buildSundMedia(
                    Sd.HAVA_UPDATE_NOTIFICATION_ID,
                    R.mipmap.ic_launcher,
                    context.getString(R.string.app_name),
                    context.getString(R.string.notification_message),
                    isSound);

            mediaSoundBuilder.setBigIcon(R.drawable.ic_launcher);
            PendingIntent pendingIntent = NotifyUtil.buildIntent(MainActivity.class);
            // If no PendingIntent could be built, no notification is shown at all.
            if (pendingIntent != null) {
                mediaSoundBuilder.setContentIntent(pendingIntent);
                mediaSoundBuilder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
