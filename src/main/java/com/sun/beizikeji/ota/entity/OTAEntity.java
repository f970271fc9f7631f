/*
 * Serializable, string-only bean for an OTA package record, filled either through setters or
 * through one of two constructors. Every field is a String, so sizes and times keep whatever text
 * format the data arrived in, and callers must parse them before comparing or doing arithmetic.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

public class OTAEntity implements Serializable{	
	private static final long serialVersionUID = 7637149867542266144L;
	
	/**
	 * Eight fields share one declaration. Neither constructor sets mSupportVer or mRomVer, so
	 * those two can only be filled through their setters.
	 */
	private String mLinks,mLastVersion,mRomHtmls,mUpdateTime,mRomSize,mSupportVer,mRomVer,mTemp;
	
	private String mRomFileName;
	
	public String getmLinks() {
		return mLinks;
	}
	public void setmLinks(String mLinks) {
		this.mLinks = mLinks;
	}
	public String getmLastVersion() {
		return mLastVersion;
	}
	public void setmLastVersion(String mLastVersion) {
		this.mLastVersion = mLastVersion;
	}
	public String getmRomHtmls() {
		return mRomHtmls;
	}
	public void setmRomHtmls(String mRomHtmls) {
		this.mRomHtmls = mRomHtmls;
	}
	public String getmUpdateTime() {
		return mUpdateTime;
	}
	public void setmUpdateTime(String mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}
	public String getmRomSize() {
		return mRomSize;
	}
	public void setmRomSize(String mRomSize) {
		this.mRomSize = mRomSize;
	}
	
	public String getmTemp() {
		return mTemp;
	}
	public void setmTemp(String mTemp) {
		this.mTemp = mTemp;
	}
	public String getmSupportVer() {
		return mSupportVer;
	}
	public void setmSupportVer(String mSupportVer) {
		this.mSupportVer = mSupportVer;
	}
	public String getmRomVer() {
		return mRomVer;
	}
	public void setmRomVer(String mRomVer) {
		this.mRomVer = mRomVer;
	}
	public String getmRomFileName() {
		return mRomFileName;
	}
	public void setmRomFileName(String mRomFileName) {
		this.mRomFileName = mRomFileName;
	}
	/**
	 * The no-argument constructor lets reflection-based mappers build an empty instance and then
	 * fill it through the setters.
	 */
	public OTAEntity() {}
	
	/**
	 * The five-argument form leaves mTemp, mSupportVer, mRomVer and mRomFileName null.
	 */
	public OTAEntity(String mLinks, String mLastVersion, String mRomHtmls,
			String mUpdateTime, String mRomSize) {
		super();
		this.mLinks = mLinks;
		this.mLastVersion = mLastVersion;
		this.mRomHtmls = mRomHtmls;
		this.mUpdateTime = mUpdateTime;
		this.mRomSize = mRomSize;
	}
	
	/**
	 * Same as the five-argument form plus mTemp; mSupportVer, mRomVer and mRomFileName still stay
	 * null.
	 */
	public OTAEntity(String mLinks, String mLastVersion, String mRomHtmls,
			String mUpdateTime, String mRomSize, String mTemp) {
		super();
		this.mLinks = mLinks;
		this.mLastVersion = mLastVersion;
		this.mRomHtmls = mRomHtmls;
		this.mUpdateTime = mUpdateTime;
		this.mRomSize = mRomSize;
		this.mTemp = mTemp;
	}
	
	
}
