/*
 * Serializable server reply with an int code and a String msg; okhttpPostResult parses replies
 * into this shape.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

/**
 * 服务器返回结果：{"code":200,"msg":"..."}
 */
public class ResultEntity implements Serializable{
	private static final long serialVersionUID = -5124309717391066021L;
	
	private int code; //200成功，其他失败
	private String msg; //提示文字或JSON文本
	
	public ResultEntity() {
	}
	public ResultEntity(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
	/** 仅有提示文字的失败结果 */
	public ResultEntity(String msg) {
		// Fills code with 201, a failure value according to the note on the field.
		this(201, msg);
	}
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
