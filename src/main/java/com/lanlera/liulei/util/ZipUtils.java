/*
 * Extracts every entry of a zip archive into a target folder, creating folders as needed and
 * replacing files that already exist. Before writing, each entry's resolved canonical path is
 * checked against the canonical output folder, and entries that would land outside it are skipped.
 * A missing archive, or any exception during extraction, yields false; true is returned only after
 * the whole entry list has been processed. On API 24 and up the archive is opened with UTF-8
 * entry-name decoding.
 */
package com.lanlera.liulei.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils{

	/**
	 * Tag passed to MyTool.printLog for every message in this class.
	 */
	private static final String TAG="ZipUtils";

    /**
     * @param fileString
     *            ZIP文件的名字
     * @param outPathString
     *            解压缩的输出文件目录 例如
     *
     *            /data/data/package/files/unzip/或者sd卡目录
     * @return 解压成功返回true,否则返回false
     */
@SuppressLint("NewApi")
public static boolean unZipFile(String fileString, String outPathString)
        throws IOException, FileNotFoundException, ZipException {
	
	//文件不存在或者文件非法,跳过
    File zipFile = new File(fileString);
    // A missing path or a directory returns false before anything is opened or created.
    if(zipFile==null || !zipFile.exists() || !zipFile.isFile()){
    	MyTool.printLog(TAG,"==============目标压缩文件不存在："+fileString);
    	return false;
    }

    // Declared outside the try so the finally block can close it on every path.
    ZipFile zipFileT = null;
    try {
        // ZipFile(String, Charset) exists from API 24 (N); older devices use the File and mode
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Charset utf8 = Charset.forName("UTF-8");
            zipFileT = new ZipFile(fileString,utf8);// 先定义一个ZIP源文件
        }else{
            zipFileT = new ZipFile(zipFile,ZipFile.OPEN_READ);
        }
        //如果目标文件夹不存在，则新建一个
        File outFileT = new File(outPathString);
        if (!outFileT.exists()) {
            outFileT.mkdirs();
        }
        // The trailing separator makes the prefix test match whole folder names: with output
        // "/sd/out/", a resolved "/sd/out2/a" does not start with it.
        String outCanonicalPath = outFileT.getCanonicalPath() + File.separator;
        Enumeration<? extends ZipEntry> entries = zipFileT.entries();
        ZipEntry entry;
        String entryName;
        // One buffer is reused for every entry and cleared at the start of each loop pass.
        StringBuffer pathBuffer=new StringBuffer();
        String path;
        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            entryName = entry.getName();

            pathBuffer.setLength(0);
            pathBuffer.append(outPathString);
            pathBuffer.append(File.separator);
            pathBuffer.append(entryName);
            path=pathBuffer.toString();

            //跳过会写到输出目录之外的条目
            if (!(new File(path).getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
                // An entry such as "../x" resolves above the output folder, fails the prefix check
                // and is skipped with no log and no error.
                continue;
            }

            // Directory entries only create folders; no stream is opened for them.
            if (entry.isDirectory()) {
                MyTool.printLog(TAG,"==============正在创建解压目录 - " + entryName);
                File decompressDir = new File(path);
                if(!decompressDir.exists()){
                    decompressDir.mkdirs();
                }

            }else{
                MyTool.printLog(TAG,"==============正在创建解压文件 - " + entryName);
                OutputStream os;
                BufferedOutputStream bos;
                BufferedInputStream bis;
                // Parent folder is taken up to the last "/" and created here, because an archive
                // may list a file without a separate entry for its folder.
                String fileDir = path.substring(0, path.lastIndexOf("/"));
                File fileDirT = new File(fileDir);
                if (!fileDirT.exists()) {
                    fileDirT.mkdirs();
                }
                //创建存储文件位置
                File targetFile = new File(path);
                // An existing file is deleted first, so the extracted content replaces it.
                if(targetFile.exists()){
                    targetFile.delete();
                }
                os = new FileOutputStream(targetFile);//这里会获取输出流
                bos = new BufferedOutputStream(os);
                bis = new BufferedInputStream(zipFileT.getInputStream(entry));
                try {
                    int readLen;
                    // Copies in 8 KiB chunks until read returns -1 at the end of the entry.
                    byte[] buf = new byte[8 * 1024];
                    while ((readLen = bis.read(buf)) != -1) {
                        bos.write(buf, 0, readLen);
                    }
                } finally {
                    // Closed also when the copy fails; close errors are logged only, and a
                    // finished copy still counts as written.
                    try{bos.flush();bos.close();}catch(Exception e){e.printStackTrace();}
                    try{os.close();}catch(Exception e){e.printStackTrace();}
                    // Unlike the two closes above it, a failure here is not caught locally and
                    // reaches the outer catch, which makes the method return false.
                    bis.close();
                }

            }
        }
        // Reached only after every entry has been handled without an exception.
        MyTool.printLog(TAG,"==============解压文件完成："
                + outPathString);
        return true;
    } catch (Exception e) {
        e.printStackTrace();
    }finally{
        // Releases the archive handle whether extraction succeeded or failed.
        if(zipFileT!=null){
            try{zipFileT.close();}catch(Exception e){e.printStackTrace();}
        }
    }
    // Reached only when an exception was caught above.
    return false;
}

}
