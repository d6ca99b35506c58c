/*
 * Holds the string results of a PIN entry: status, PIN block, encrypted amount and MAC.
 */
package com.pax.mposapi;

/**
 * Pin information， including status，pinblock，amountenc and mac
 *
 */
public class GetPinInfo {
	/**
	 * Each field starts as an empty string, so a getter returns null only if a setter stored null.
	 */
	private String status="";
	private String pinblock="";
	private String amountenc="";
	private String mac="";
	
	/* Getter and Setter */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getPinBlock() {
		return pinblock;
	}
	public void setPinBlock(String pinblock) {
		this.pinblock = pinblock;
	}
	public String getAmountenc() {
		return amountenc;
	}
	public void setAmountenc(String amountenc) {
		this.amountenc = amountenc;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	
}
