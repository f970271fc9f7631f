/*
 * Serializable user record carried from the login reply into the users table and between screens.
 * Flags such as isAdmin, isDeveloper, isdelete, isSetMB and isSavePassword are strings, not
 * booleans, so callers compare text values. totalMoney is the only numeric field; even age is
 * text.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

/**
 * 用户信息，对应 users 表
 */
public class UserEntity implements Serializable{
	private static final long serialVersionUID = 4902717416394802311L;
	
	private String userNo; //主键
	private String userName;
	/**
	 * Holds whichever form was set last. LoginActivity saves the server's encoded value to the
	 * database and then replaces it here with the decoded one, so objects sent between screens
	 * after login carry the decoded password.
	 */
	private String userPass; //密码
	private String userCharacterText; //个性签名
	private String isAdmin;
	private String isDeveloper;
	private String sex;
	private String age;
	private String phone;
	private String qq;
	private String weibo;
	private String weixin;
	private String reallyName;
	private String email;
	private String address;
	private String isdelete; //O-否 |1-是
	/**
	 * A double, which UserInfoSetActivity shows with two decimals, so 3.0 appears as 3.00.
	 */
	private double totalMoney; //余额
	/**
	 * LoginActivity replaces an empty value, or one not starting with "http", with a local default
	 * before saving.
	 */
	private String userPhoto; //头像地址
	private String isSetMB; //是否设置密保
	/**
	 * Set to "1" by LoginActivity on every successful login, before the user is saved.
	 */
	private String isSavePassword; //是否记住密码
	
	public String getUserNo() {
		return userNo;
	}
	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPass() {
		return userPass;
	}
	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}
	public String getUserCharacterText() {
		return userCharacterText;
	}
	public void setUserCharacterText(String userCharacterText) {
		this.userCharacterText = userCharacterText;
	}
	public String getIsAdmin() {
		return isAdmin;
	}
	public void setIsAdmin(String isAdmin) {
		this.isAdmin = isAdmin;
	}
	public String getIsDeveloper() {
		return isDeveloper;
	}
	public void setIsDeveloper(String isDeveloper) {
		this.isDeveloper = isDeveloper;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public String getWeibo() {
		return weibo;
	}
	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}
	public String getWeixin() {
		return weixin;
	}
	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}
	public String getReallyName() {
		return reallyName;
	}
	public void setReallyName(String reallyName) {
		this.reallyName = reallyName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(String isdelete) {
		this.isdelete = isdelete;
	}
	public double getTotalMoney() {
		return totalMoney;
	}
	public void setTotalMoney(double totalMoney) {
		this.totalMoney = totalMoney;
	}
	public String getUserPhoto() {
		return userPhoto;
	}
	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}
	public String getIsSetMB() {
		return isSetMB;
	}
	public void setIsSetMB(String isSetMB) {
		this.isSetMB = isSetMB;
	}
	public String getIsSavePassword() {
		return isSavePassword;
	}
	public void setIsSavePassword(String isSavePassword) {
		this.isSavePassword = isSavePassword;
	}
}
