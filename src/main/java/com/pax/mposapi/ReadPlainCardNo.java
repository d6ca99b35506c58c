/*
 * Holds a card's number, sequence number, expiry and terminal time as unvalidated strings.
 */
package com.pax.mposapi;

public class ReadPlainCardNo {
	/**
	 * 当前终端日期时间(yyyyMMddHHmmss)
	 */
	private String tradeTime;	
	/**
	 * 卡序列号
	 */
	private String cardSeq;
	/**
	 * 卡有效期
	 */
	private String expTime;
	/**
	 * 卡号
	 */
	private String cardNo;
	
	/**
	 * Fields stay null until set.
	 */
	public ReadPlainCardNo() {}
	/**
	 * Arguments follow field order: time, sequence, expiry, then card number.
	 */
	public ReadPlainCardNo(String tradeTime, String cardSeq, String expTime, String cardNo) {
		super();
		this.tradeTime = tradeTime;
		this.cardSeq = cardSeq;
		this.expTime = expTime;
		this.cardNo = cardNo;
	}
	public String getTradeTime() {
		return tradeTime;
	}
	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}
	public String getCardSeq() {
		return cardSeq;
	}
	public void setCardSeq(String cardSeq) {
		this.cardSeq = cardSeq;
	}
	public String getExpTime() {
		return expTime;
	}
	public void setExpTime(String expTime) {
		this.expTime = expTime;
	}
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}	
}
