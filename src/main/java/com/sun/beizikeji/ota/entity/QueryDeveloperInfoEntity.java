/*
 * Serializable holder for a developer's name, contact handles and planned release date, with every
 * value kept as a string.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

/**
 * ROM 开发者信息
 */
public class QueryDeveloperInfoEntity implements Serializable{
	/**
	 * A fixed serialVersionUID keeps earlier serialized objects readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1688207723309341916L;
	
	private String userName;
	private String qq;
	private String weibo;
	private String romUpdatePlanDate; //计划发布日期 yyyy-MM-dd
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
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
	public String getRomUpdatePlanDate() {
		return romUpdatePlanDate;
	}
	public void setRomUpdatePlanDate(String romUpdatePlanDate) {
		this.romUpdatePlanDate = romUpdatePlanDate;
	}
}
