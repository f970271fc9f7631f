/*
 * Serializable record of a phone's identifiers, hardware and software details, network and
 * carrier, together with a user number and a creation time. Every value is a string, and the class
 * has only getters and setters, so values pass through unchanged and nothing is validated or
 * converted.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

/**
 * 手机基本信息，对应 userPhoneInfo 表
 */
public class UserPhoneInfoEntity implements Serializable{
	/**
	 * A fixed serialVersionUID keeps earlier serialized objects readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3391475629118740552L;
	
	private String imei;
	private String sn;
	private String deviceId;
	private String phoneBrand;
	private String phoneModel;
	private String phoneNumber;
	private String qq;
	private String networkType;
	/**
	 * Numeric-looking values such as sdk are strings, so comparisons are textual: "9" sorts after
	 * "10".
	 */
	private String sdk;
	private String android;
	private String lcd;
	private String operator;
	/**
	 * Holds a user number as text; nothing in this class ties it to a stored user.
	 */
	private String userNo;
	private String romVersion;
	/**
	 * Kept as a raw string; no date format is parsed or checked here.
	 */
	private String createtime;
	
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getPhoneBrand() {
		return phoneBrand;
	}
	public void setPhoneBrand(String phoneBrand) {
		this.phoneBrand = phoneBrand;
	}
	public String getPhoneModel() {
		return phoneModel;
	}
	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public String getNetworkType() {
		return networkType;
	}
	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}
	public String getSdk() {
		return sdk;
	}
	public void setSdk(String sdk) {
		this.sdk = sdk;
	}
	public String getAndroid() {
		return android;
	}
	public void setAndroid(String android) {
		this.android = android;
	}
	public String getLcd() {
		return lcd;
	}
	public void setLcd(String lcd) {
		this.lcd = lcd;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getUserNo() {
		return userNo;
	}
	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}
	public String getRomVersion() {
		return romVersion;
	}
	public void setRomVersion(String romVersion) {
		this.romVersion = romVersion;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
}
