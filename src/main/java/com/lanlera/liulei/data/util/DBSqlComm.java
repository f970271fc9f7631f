/*
 * Reads and writes the local rows for the signed-in user and the device record, using the users
 * and userPhoneInfo tables that MyDatabaseUtil.onCreate creates. Every method takes a
 * SQLiteDatabase from the caller and never closes it. Only the cursors opened here are closed
 * here. Both select methods map the first returned row into an entity by column position. The
 * phone fields written with Sd.enc.encode are read back with Sd.enc.dncode. Failures are mostly
 * caught and logged, leaving null, 0, false or a partly filled entity as the result.
 */
package com.lanlera.liulei.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.entity.UserEntity;
import com.sun.beizikeji.ota.entity.UserPhoneInfoEntity;

/**
 * 常用数据库操作SQL类
 *
 */
public class DBSqlComm {
    /**
     * 获取当前登陆用户的用户信息实体
     */
    public static UserEntity selectCurrUser(SQLiteDatabase database) {
        // 定义用户实体
        UserEntity userEntity = null;
        // Declared outside the try so the finally block can close it even when the query or a
        // getter throws.
        Cursor cursor = null;
        try {
            // 查询数据
            cursor = database.query("users",new String[]{"userNo","userName","userPass","isAdmin","isDeveloper","sex","age",
                                                                           "phone","qq","weibo","weixin","reallyName","email","address",
                                                                           "totalMoney","userCharacterText","userPhoto","isSetMB","isSavePassword"},
                                                                            null, null, null, null, null);
            // Only the first row is used, because the loop builds one entity and then breaks. The
            // query has no selection or ordering, so when there are several rows SQLite decides
            // which comes first. With no rows the method returns null.
            while (cursor.moveToNext()) {
                // 数据绑定到实体中
                userEntity = new UserEntity();
                // Indexes follow the order of the projection array above: index 2 is userPass and
                // index 14 is totalMoney. Adding or reordering a column there means shifting every
                // index after it.
                userEntity.setUserNo(cursor.getString(0));
                userEntity.setUserName(cursor.getString(1));
                // The stored password is passed through Sd.enc.dncode before being set. If that
                // throws, the catch below returns the entity with only userNo and userName filled.
                userEntity.setUserPass(Sd.enc.dncode(cursor.getString(2)));
                userEntity.setIsAdmin(cursor.getString(3));
                userEntity.setIsDeveloper(cursor.getString(4));
                userEntity.setSex(cursor.getString(5));
                userEntity.setAge(cursor.getString(6));
                userEntity.setPhone(cursor.getString(7));
                userEntity.setQq(cursor.getString(8));
                userEntity.setWeibo(cursor.getString(9));
                userEntity.setWeixin(cursor.getString(10));
                userEntity.setReallyName(cursor.getString(11));
                userEntity.setEmail(cursor.getString(12));
                userEntity.setAddress(cursor.getString(13));
                // totalMoney is the one numeric column, read with getDouble to match its
                // decimal(12,2) type.
                userEntity.setTotalMoney(cursor.getDouble(14));
                userEntity.setUserCharacterText(cursor.getString(15));
                userEntity.setUserPhoto(cursor.getString(16));
                userEntity.setIsSetMB(cursor.getString(17));
                userEntity.setIsSavePassword(cursor.getString(18));
                break;
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller gets null, or a partly filled
            // entity if the failure came after it was created.
            e.printStackTrace();
            MyTool.saveExceptionLog(null,"selectCurrUser",e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return userEntity;
    }
    
    /**
     * 更新用户信息表数据
     */
    public static int updateUsersTab(SQLiteDatabase database,UserEntity userEntity){
        // Holds the row count from update. It stays 0 when no row has the given userNo or when
        // anything throws. Because userNo is the primary key, the count is at most 1.
        int res = 0;
        try {
            // 前项工作配置
            ContentValues cv = new ContentValues();
            // 用户密码
            String userPass = null;
            // A failing getter only leaves userPass null, which then writes NULL into the column
            // instead of aborting the whole update.
            try {
                userPass = userEntity.getUserPass();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 用户密码
            cv.put("userPass", userPass);
            // 昵称
            cv.put("userName", userEntity.getUserName());
            // 是否为管理员
            cv.put("isAdmin", userEntity.getIsAdmin());
            // 是否为开发者
            cv.put("isDeveloper", userEntity.getIsDeveloper());
            // 性别
            cv.put("sex", userEntity.getSex());
            // 年龄
            cv.put("age", userEntity.getAge());
            // 联系电话
            cv.put("phone", userEntity.getPhone());
            // qq
            cv.put("qq", userEntity.getQq());
            // 微博
            cv.put("weibo", userEntity.getWeibo());
            // 微信
            cv.put("weixin", userEntity.getWeixin());
            // 真实姓名
            cv.put("reallyName", userEntity.getReallyName());
            // 邮箱
            cv.put("email", userEntity.getEmail());
            // 地址
            cv.put("address", userEntity.getAddress());
            // 是否删除
            cv.put("isdelete", userEntity.getIsdelete());
            // 总收益
            cv.put("totalMoney", userEntity.getTotalMoney());
            // 人物品牌
            cv.put("userCharacterText", userEntity.getUserCharacterText());
            // 用户头像
            cv.put("userPhoto",userEntity.getUserPhoto());
            // 是否保存用户密码，即是否自动登录
            cv.put("isSavePassword",userEntity.getIsSavePassword());
            // 是否设置MB数
            if(null != userEntity.getIsSetMB()){
                // isSetMB is the only field skipped when null, so a null keeps the stored value.
                // Every other listed column is overwritten, even with NULL. userNo and createtime
                // are never changed here.
                cv.put("isSetMB",userEntity.getIsSetMB());
            }
            
            // userNo is bound as a where argument rather than concatenated into the SQL text.
            res = database.update("users", cv, "userNo=?",new String[]{ userEntity.getUserNo()});
        } catch(Exception e){
            e.printStackTrace();
            MyTool.saveExceptionLog(null,"updateUsersTab",e);
        }
        return res;
    }
    
    /**
     * 删除手机信息表数据
     */
    public static void deleteCurrPhoneInfo(SQLiteDatabase database){
        // Checks both that the handle is open and that the table exists, so the delete below never
        // runs against a closed database or a missing table.
        if(database.isOpen()){
            boolean isExists = DBTool.tableIsExist("userPhoneInfo", database);
            if(isExists){
                // Removes every row in the table, not only the current user's, and reports no
                // count.
                database.execSQL("delete from userPhoneInfo");
                MyTool.printLog("deleteCurrPhoneInfo","清理用户机型数据表数据完成！");
            }
        }
    }
    
    /**
     * 向手机信息表中插入手机信息
     */
    public static boolean insertCurrPhoneInfo(Context ctx,SQLiteDatabase database,UserPhoneInfoEntity user_phone_info) throws Exception{
        // Stays false when either argument is null, when insert reports -1, or when an exception
        // is caught. Exceptions in the body are caught here despite the throws clause.
        boolean res = false;
        if(database!=null && user_phone_info != null){
            try {
                // 前项工作配置
                ContentValues cv = new ContentValues();
                // 配置数据
                // imei
                String imei = "";
                // imei, phoneNumber and qq go through Sd.enc.encode here and through Sd.enc.dncode
                // in selectCurrPhoneInfo. If encode throws, the empty string is stored instead.
                try {
                    imei = Sd.enc.encode(user_phone_info.getImei());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // imei is the primary key of userPhoneInfo, so a second insert with the same
                // stored imei makes insert return -1 and this method return false.
                // deleteCurrPhoneInfo clears the table beforehand when a record is being replaced.
                cv.put("imei",imei );
                // sn
                cv.put("sn",user_phone_info.getSn());
                // 设备ID
                cv.put("deviceId",user_phone_info.getDeviceId());
                // 手机品牌
                cv.put("phoneBrand",user_phone_info.getPhoneBrand());
                // 手机型号
                cv.put("phoneModel",user_phone_info.getPhoneModel());
                // 手机号码
                String phoneNumber = "";
                try {
                    phoneNumber = Sd.enc.encode(user_phone_info.getPhoneNumber());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cv.put("phoneNumber",phoneNumber);
                // QQ号码
                String qq = "";
                try {
                    qq = Sd.enc.encode(user_phone_info.getQq());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cv.put("qq",qq);
                // 网络类型
                cv.put("networkType",user_phone_info.getNetworkType());
                // sdk版本
                cv.put("sdk",user_phone_info.getSdk());
                // android版本
                cv.put("android",user_phone_info.getAndroid());
                // 屏幕宽高
                cv.put("lcd",user_phone_info.getLcd());
                // 运营商
                cv.put("operator",user_phone_info.getOperator());
                // 用户No
                cv.put("userNo",user_phone_info.getUserNo());
                // android版本详细
                cv.put("romVersion",user_phone_info.getRomVersion());
                // 添加创建时间
                cv.put("createtime",user_phone_info.getCreatetime());
                // 插入手机信息
                long insResult = database.insert("userPhoneInfo", null, cv);
                // SQLiteDatabase.insert returns the new row id, or -1 on error, so any id of 0 or
                // more counts as success. createtime is put explicitly, so a null value stores
                // NULL rather than the column default.
                if( insResult > -1){
                    res = true;
                }
            } catch (Exception e) {
                MyTool.saveExceptionLog(ctx,"selectCurrPhoneInfo",e);
                e.printStackTrace();
            }
        }
        
        return res;
    }
    
    /**
     * 获取当前手机信息实体
     */
    public static UserPhoneInfoEntity selectCurrPhoneInfo(Context ctx,SQLiteDatabase database) {
        // 定义手机信息实体
        UserPhoneInfoEntity userPhoneInfoEntity = null;
        // Declared outside the try so the finally block can close it on every path.
        Cursor cursor = null;
        try {
            // 查询已经保存过的手机信息
            cursor = database.query("userPhoneInfo",
                        new String[]{
                                        "imei",
                                        "sn",
                                        "deviceId",
                                        "phoneBrand",
                                        "phoneModel",
                                        "phoneNumber",
                                        "qq",
                                        "networkType",
                                        "sdk",
                                        "android",
                                        "lcd",
                                        "operator",
                                        "userNo",
                                        "romVersion"
                        },null, null, null, null, null);
            // As in selectCurrUser, only the first row is mapped. createtime is not in the
            // projection, so it is never loaded into the entity.
            while (cursor.moveToNext()) {
                // 数据绑定到实体中
                userPhoneInfoEntity = new UserPhoneInfoEntity();
                // imei
                userPhoneInfoEntity.setImei(Sd.enc.dncode(cursor.getString(0)));
                // sn
                userPhoneInfoEntity.setSn(cursor.getString(1));
                // 设备id
                userPhoneInfoEntity.setDeviceId(cursor.getString(2));
                // 手机品牌
                userPhoneInfoEntity.setPhoneBrand(cursor.getString(3));
                // 手机型号
                userPhoneInfoEntity.setPhoneModel(cursor.getString(4));
                // 手机号码
                userPhoneInfoEntity.setPhoneNumber(Sd.enc.dncode(cursor.getString(5)));
                // QQ号码
                userPhoneInfoEntity.setQq(Sd.enc.dncode(cursor.getString(6)));
                // 网络类型
                userPhoneInfoEntity.setNetworkType(cursor.getString(7));
                // SDK版本
                userPhoneInfoEntity.setSdk(cursor.getString(8));
                // android版本号
                userPhoneInfoEntity.setAndroid(cursor.getString(9));
                // 屏幕分辨率
                userPhoneInfoEntity.setLcd(cursor.getString(10));
                // 运营商
                userPhoneInfoEntity.setOperator(cursor.getString(11));
                // 用户编号
                userPhoneInfoEntity.setUserNo(cursor.getString(12));
                // android详细版本
                userPhoneInfoEntity.setRomVersion(cursor.getString(13));
                break;
            }
        } catch (Exception e) {
            // Errors leave null or a partly filled entity. For example, if dncode throws on imei,
            // an entity with no fields set is returned.
            e.printStackTrace();
            MyTool.saveExceptionLog(ctx,"selectCurrPhoneInfo",e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return userPhoneInfoEntity;
    }
}
