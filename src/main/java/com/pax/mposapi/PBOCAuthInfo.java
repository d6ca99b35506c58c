/*
 * Carries five strings of an authorization reply: result, tradeTime, random, custData and custMac.
 * Each has a plain getter and setter with no checks. The no-argument constructor leaves all five
 * null; the other assigns them in declared order.
 */
package com.pax.mposapi;

public class PBOCAuthInfo {
	private String result;
	private String tradeTime;
	private String random;
	private String custData;
	private String custMac;

	public PBOCAuthInfo() {

	}

	public PBOCAuthInfo(String result, String tradeTime, String random,
			String custData, String custMac) {
		this.result = result;
		this.tradeTime = tradeTime;
		this.random = random;
		this.custData = custData;
		this.custMac = custMac;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}

	public String getCustData() {
		return custData;
	}

	public void setCustData(String custData) {
		this.custData = custData;
	}

	public String getCustMac() {
		return custMac;
	}

	public void setCustMac(String custMac) {
		this.custMac = custMac;
	}
}
