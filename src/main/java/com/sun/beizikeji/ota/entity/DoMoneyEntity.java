/*
 * Serializable bean for one money transaction record: order number, type, date, name, amount, user
 * number and a deletion flag. It can be created empty and filled through setters, or filled in one
 * call by the six-argument constructor.
 */
package com.sun.beizikeji.ota.entity;

import java.io.Serializable;

public class DoMoneyEntity implements Serializable{
	private static final long serialVersionUID = -2365751576129379986L;
	
	private String orderNo;
	private String doType;
	private String transactionDate;
	private String transactionName;
	
	/**
	 * This is a primitive double, so a missing value reads as 0.0 rather than null.
	 */
	private double doMoney;
	
	private String userNo;
	private String isdelete;
	
	public String getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	public String getDoType() {
		return doType;
	}
	public void setDoType(String doType) {
		this.doType = doType;
	}
	public String getTransactionDate() {
		return transactionDate;
	}
	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}
	public String getTransactionName() {
		return transactionName;
	}
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}
	
	
	
	public double getDoMoney() {
		return doMoney;
	}
	public void setDoMoney(double doMoney) {
		this.doMoney = doMoney;
	}
	public String getUserNo() {
		return userNo;
	}
	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}
	
	/**
	 * The no-argument constructor lets reflection-based mappers create an instance before calling
	 * the setters.
	 */
	public DoMoneyEntity(){}
	
	/**
	 * Sets every field except isdelete, which stays null.
	 */
	public DoMoneyEntity(String orderNo, String doType,
			String transactionDate, String transactionName, double doMoney,
			String userNo) {
		super();
		this.orderNo = orderNo;
		this.doType = doType;
		this.transactionDate = transactionDate;
		this.transactionName = transactionName;
		this.doMoney = doMoney;
		this.userNo = userNo;
	}
	public String getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(String isdelete) {
		this.isdelete = isdelete;
	}
	
	
}
