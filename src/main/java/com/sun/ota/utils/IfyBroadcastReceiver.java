/*
 * Handles a return broadcast that carries encrypted data. It decrypts the data with EncTool and
 * compares its "ad" field with a fingerprint of Build.BOARD, Build.ID and, when present, "_" plus
 * the ROM integer version. The result of the comparison is stored through MainActivity.setIfy.
 * Whatever the outcome, the finally block calls unregisterIfyReceiver on a live MainActivity.
 */
package com.sun.ota.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.lanlera.liulei.util.EncTool;
import com.lanlera.liulei.util.MyTool;
import com.sun.beizikeji.ota.MainActivity;

public class IfyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            MyTool.printLog("IfyBroadcastReceiver", "================action：" + action);
            if ("com.android.powersmanager.DATA_RETURN".equalsIgnoreCase(action)) {
                String ify = intent.getStringExtra("VERIFY_DATA_IFY");
                // An absent or empty extra skips setIfy, so the flag keeps its previous value.
                if (ify != null && ify.length() > 0) {
                    EncTool et = new EncTool("ENC_KEY_PLACEHOLDER");
                    ify = et.dncode(ify);
                    JSONObject jsonObject = JSONObject.parseObject(ify);

                    StringBuilder sb = new StringBuilder();
                    // Example: board "X1", ID "ABC" and ROM integer version "105" give
                    // "X1ABC_105"; an empty version gives "X1ABC".
                    sb.append(Build.BOARD).append(Build.ID);
                    String romIntVersion = MyTool.getSunOTARomIntVersion(context);
                    if (romIntVersion != null && romIntVersion.length() > 0) {
                        sb.append("_").append(romIntVersion);
                    }
                    String ad = jsonObject.getString("ad");
                    if (sb.toString().equals(ad)) {
                        MainActivity.setIfy(true);
                    } else {
                        MainActivity.setIfy(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This also runs after a decrypt or parse failure, in which case setIfy was never
            // called.
            if (MainActivity.instance != null && !MainActivity.instance.isFinishing()) {

                try {
                    MainActivity.instance.unregisterIfyReceiver();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
