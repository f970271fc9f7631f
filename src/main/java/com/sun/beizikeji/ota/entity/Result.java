/*
 * Serializable server reply with a string code and an untyped msg, so a nested JSON object in msg
 * is left for the caller to convert.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

/**
 * 服务器返回结果：{"code":"200","msg":...}，msg 可为对象
 */
public class Result implements Serializable{
	private static final long serialVersionUID = 7310563391785027212L;
	
	private String code; //"200"成功，"203"已是最新，"201"失败
	private Object msg; //对象或文字
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public Object getMsg() {
		return msg;
	}
	public void setMsg(Object msg) {
		this.msg = msg;
	}
}
