/*
 * Provides one shared instance that holds the app's external files directory and builds save paths
 * under it. The context passed to the first getInstance call sets the root; later calls return the
 * same object and ignore their context.
 */
package com.lanlera.liulei.util;

import android.content.Context;

import java.io.File;

/***
 * 获取指定文件路径
**/
public class FileDataCommon {
    /*
     * 本地路径文件地址
    * */
    private String saveFileRootPath ;
    private static FileDataCommon dataCommon;

    /*
     *
     * 文件地址公共单例
    * */
    public static FileDataCommon getInstance(Context context){
      if( dataCommon!=null ){
        return dataCommon;
      }else{
        dataCommon = new FileDataCommon();
        dataCommon.initRootPath(context);
        return dataCommon;
      }
    }

    /*
    * 初始化地址
    * */
    public void initRootPath(Context context) {
        saveFileRootPath = context.getExternalFilesDir(null).getAbsolutePath();
    }

    public String getFilePath(){
        return saveFileRootPath;
    }

    /**
     * 获取存储文件的路径，可在末尾追加分隔符
     */
    public String getSavePath(String path, boolean isAppendEnd) {
        // Joins root, separator and path: root /r with logs and true gives /r/logs/. A null path
        // is appended as the text null.
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.saveFileRootPath).
                append(File.separator).append(path);
        if (isAppendEnd) {
            buffer.append(File.separator);
        }
        return buffer.toString();
    }

    /**
     * 获取存储文件的路径
     */
    public String getSavePath(String path) {
        return getSavePath(path, false);
    }
}
