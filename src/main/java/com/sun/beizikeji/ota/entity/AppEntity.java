/*
 * Serializable bean for an app update check: new and old version strings, download links, update
 * text and the isneed flag, all kept as strings with plain getters and setters.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

public class AppEntity implements Serializable{	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 371614612557938441L;
	
	private String isneed;
	private String newVersion; //最新版本号，如：3.0或1.0.0
	private String oldVersion;
	private String downloadLinks;
	private String verText; //更新太史
	
	
	
	public String getNewVersion() {
		return newVersion;
	}
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	public String getOldVersion() {
		return oldVersion;
	}
	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
	}
	public String getDownloadLinks() {
		return downloadLinks;
	}
	public void setDownloadLinks(String downloadLinks) {
		this.downloadLinks = downloadLinks;
	}
	
	public String getVerText() {
		return verText;
	}
	public void setVerText(String verText) {
		this.verText = verText;
	}
	public String getIsneed() {
		return isneed;
	}
	public void setIsneed(String isneed) {
		this.isneed = isneed;
	}
}
