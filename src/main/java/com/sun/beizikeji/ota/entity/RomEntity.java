/*
 * Serializable bean for one ROM package record. The history screen builds a list of these with
 * JSON.parseArray from the server reply, then reads romNo, romType, romVersion and romDate for
 * display and for the update-log link. Most values, including counts, flags and sizes, are stored
 * as strings, so romType has to be compared by string equality with values such as "1" and "2".
 * Several link and checksum fields hold comma-separated lists, and the l-prefixed fields hold the
 * same kind of data for a previous version.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

public class RomEntity implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 322919440886907387L;

	private String romNo;  //主键
	
	private String romType 	; 			//必填（枚举，1全量包,2OTA包）       【修改时，如没有更新包，设置为null告诉服务器不更新】
	
	/**
	 * This is a boxed Double rather than a double, so an absent value stays null; callers must
	 * check for null before unboxing.
	 */
	private Double romIntVersion;//精确版本号，如2.06115没有null
	
	private String romDate;		//必填，日期  （如果是修改rom表数据，本字段设置为null，即进入自动更新） 【修改时，如果更新时间不想更新为服务器系统时间，请设置】
	private String updateTime; //更新时间
	private String romUpdatePlanDate;
	private String romName		;//必填  
	/**
	 * Unlike romIntVersion this is a primitive, so an absent value reads as 0.0 and cannot be told
	 * apart from a real zero.
	 */
	private double romMoney; 					 //必填 
	
	private String romSeries; //刷机包系列，如觉影系列
	
	
	
	private String romVersion; // 001.511  001.511.1001  (设备型号+版本号) ,没有null
	private String phoneModel; // h60-l04或l10|l11
	
	private String romLinks		;	//刷机包下载地址 (逗号分隔)
	/**
	 * The pairing is by position once both strings are split on commas: the third link is checked
	 * against the third checksum.
	 */
	private String md5;      //md5(逗号分隔,必须和romLinks一一对应)
	private String isDecRomLink;   //刷机包下载地址是否混淆O-否 |1-是【刷机接口解密地址】
	
	private String romHtmlFileFileName;			 //必填（文件全路径）
	private String romSupportVer;     //如8000-20150713到360000-20150713  【所有之前版本用null】
	
	private String romLinks2;
	
	private String romHtmls; 		//必填   没有更新null
	private String romPics; 		//必填（多个以逗号分隔）没有null
	private String romSize;						//必填
	
	
	
	
	private String recLinks; //固件包推荐下载地址 (逗号分隔), 一般为空
	
	private String isPush;//固件包推送外网下载用户，1表示否，2表示推送到外网用户使用
	
	private String userNo; 	//人员编号
	
	/**
	 * This holds a count but is a String, so any arithmetic needs parsing first.
	 */
	private String romCount; //下载次数
	private String isdelete; //O-否  |1-是
	
	
	
	
	private String mRomFileName; //改包名用于安装升级包包名
	private String isWipe; //是否清除数据后更新刷机包，null或0->不用进入刷机模式，1-进入，【仅支持跟版本包更新】
	
	
	private String lRomLinks; // 上一版本下载地址
	private String lRomSupportVer; //上一版本的支持版本
	private String lmd5; //上一版本md5
	
	
	public String getRomNo() {
		return romNo;
	}
	public void setRomNo(String romNo) {
		this.romNo = romNo;
	}
	
	public String getRomType() {
		return romType;
	}
	public void setRomType(String romType) {
		this.romType = romType;
	}
	
	public String getRomDate() {
		return romDate;
	}
	public void setRomDate(String romDate) {
		this.romDate = romDate;
	}
	public String getRomName() {
		return romName;
	}
	public void setRomName(String romName) {
		this.romName = romName;
	}
	
	public double getRomMoney() {
		return romMoney;
	}
	public void setRomMoney(double romMoney) {
		this.romMoney = romMoney;
	}
	
	
	public String getRomLinks() {
		return romLinks;
	}
	public void setRomLinks(String romLinks) {
		this.romLinks = romLinks;
	}
	
	
	public String getRomLinks2() {
		return romLinks2;
	}
	public void setRomLinks2(String romLinks2) {
		this.romLinks2 = romLinks2;
	}
	public String getRomHtmls() {
		return romHtmls;
	}
	public void setRomHtmls(String romHtmls) {
		this.romHtmls = romHtmls;
	}
	public String getRomPics() {
		return romPics;
	}
	public void setRomPics(String romPics) {
		this.romPics = romPics;
	}
	public String getRomSize() {
		return romSize;
	}
	public void setRomSize(String romSize) {
		this.romSize = romSize;
	}
	public String getRomSupportVer() {
		return romSupportVer;
	}
	public void setRomSupportVer(String romSupportVer) {
		this.romSupportVer = romSupportVer;
	}
	public String getRomSeries() {
		return romSeries;
	}
	public void setRomSeries(String romSeries) {
		this.romSeries = romSeries;
	}
	
	public String getUserNo() {
		return userNo;
	}
	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}
	public String getRomCount() {
		return romCount;
	}
	public void setRomCount(String romCount) {
		this.romCount = romCount;
	}
	public String getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(String isdelete) {
		this.isdelete = isdelete;
	}
	public String getRomHtmlFileFileName() {
		return romHtmlFileFileName;
	}
	public void setRomHtmlFileFileName(String romHtmlFileFileName) {
		this.romHtmlFileFileName = romHtmlFileFileName;
	}
	public String getRomVersion() {
		return romVersion;
	}
	public void setRomVersion(String romVersion) {
		this.romVersion = romVersion;
	}
	public String getPhoneModel() {
		return phoneModel;
	}
	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}
	/**
	 * Accessor names such as getmRomFileName and getlRomLinks keep the field's lowercase prefix;
	 * renaming them can change the property name that reflection-based mappers look for.
	 */
	public String getmRomFileName() {
		return mRomFileName;
	}
	public void setmRomFileName(String mRomFileName) {
		this.mRomFileName = mRomFileName;
	}
	public String getIsPush() {
		return isPush;
	}
	public void setIsPush(String isPush) {
		this.isPush = isPush;
	}
	public String getRecLinks() {
		return recLinks;
	}
	public void setRecLinks(String recLinks) {
		this.recLinks = recLinks;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	/**
	 * May return null, because the field is a boxed Double.
	 */
	public Double getRomIntVersion() {
		return romIntVersion;
	}
	public void setRomIntVersion(Double romIntVersion) {
		this.romIntVersion = romIntVersion;
	}
	
	public String getRomUpdatePlanDate() {
		return romUpdatePlanDate;
	}
	public void setRomUpdatePlanDate(String romUpdatePlanDate) {
		this.romUpdatePlanDate = romUpdatePlanDate;
	}
	public String getIsWipe() {
		return isWipe;
	}
	public void setIsWipe(String isWipe) {
		this.isWipe = isWipe;
	}
	public String getlRomLinks() {
		return lRomLinks;
	}
	public void setlRomLinks(String lRomLinks) {
		this.lRomLinks = lRomLinks;
	}
	public String getlRomSupportVer() {
		return lRomSupportVer;
	}
	public void setlRomSupportVer(String lRomSupportVer) {
		this.lRomSupportVer = lRomSupportVer;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getLmd5() {
		return lmd5;
	}
	public void setLmd5(String lmd5) {
		this.lmd5 = lmd5;
	}
	public String getIsDecRomLink() {
		return isDecRomLink;
	}
	public void setIsDecRomLink(String isDecRomLink) {
		this.isDecRomLink = isDecRomLink;
	}
	
}
