/*
 * Holds the string results of starting a card transaction: result code, transaction index, time,
 * random value, status, PIN block, and the encrypted data with its MAC. Instances are filled only
 * through setters, and nothing here interprets the result or status codes.
 */
package com.pax.mposapi;

public class StartPBOC {
	/**
	 * 0 请三合一 1 执行EMV 2 执行交易成功 3 执行交易拒绝 4 执行交易终止
	 */
	private String result;
	/**
	 * 交易索引号,POS进行交易时上送，传给'权限管理 中心'
	 */
	private String mxIndex;
	/**
	 * 终端日期时间
	 */
	private String tradeTime;
	/**
	 * 随机数
	 */
	private String random;
	/**
	 * 交易状态
	 */
	private String status = "";
	/**
	 * 密码块
	 */
	private String pinblock = "";
	/**
	 * 获取的数据+TLV格式的IC卡交易数据(敏感信息为密文)
	 */
	private String encData;
	/**
	 * 当前终端日期时间(yyyyMMddHHmmss)的密文
	 */
	private String custEncDisp;
	/**
	 * 随机数的密文
	 */
	private String custEncData;
	/**
	 * Mac
	 */
	private String custMac;
	/**
	 * 加密后的TLV数据
	 */
	private String custData;
	
	/**
	 * Only constructor: status and pinblock start as empty strings, and all other fields are null.
	 */
	public StartPBOC() {
		
	}

	/**
	 * Returns the code as stored; the meanings listed above are not checked here.
	 */
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMxIndex() {
		return mxIndex;
	}
	public void setMxIndex(String mxIndex) {
		this.mxIndex = mxIndex;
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

	//交易状态
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * The accessor name uses PinBlock while the field is pinblock; both refer to the same value.
	 */
	public String getPinBlock() {
		return pinblock;
	}

	public void setPinBlock(String pinblock) {
		this.pinblock= pinblock;
	}
	
	public String getEncData() {
		return encData;
	}

	public void setEncData(String encData) {
		this.encData = encData;
	}

	public String getCustEncDisp() {
		return custEncDisp;
	}

	public void setCustEncDisp(String custEncDisp) {
		this.custEncDisp = custEncDisp;
	}

	public String getCustEncData() {
		return custEncData;
	}

	public void setCustEncData(String custEncData) {
		this.custEncData = custEncData;
	}

	public String getCustMac() {
		return custMac;
	}

	public void setCustMac(String custMac) {
		this.custMac = custMac;
	}

	/**
	 * @return the custData
	 */
	public String getCustData() {
		return custData;
	}

	/**
	 * @param custData the custData to set
	 */
	public void setCustData(String custData) {
		this.custData = custData;
	}
}
