/*
 * Holds the string results of a magnetic-stripe card read: account number, cardholder name, track
 * data, terminal time, random value, their encrypted forms and a MAC. It does no parsing or length
 * checks, so the sizes listed in its comments are not enforced.
 */
package com.pax.mposapi;

/**
 * 
 * 获取磁条卡加密数据
 * 返回：
 * MainAccount 	String:8A		主帐号明文
 * TradeTime 	String:14A 		20080808080808   	
 * random		String:16A 		
 * CardOwnerName String:20 	持卡人明文 
 * MagData 		String:512H 	直接输出返回的DE55 (持卡人姓名+TLV格式的ID&Address)
 * custEncDisp	String:28A
 * custEncData 	String:50A
 * custMac 		String:8
 */
public class ReadMagCardNo {
	/**
	 * 主帐号明文 ASC 19 
	 */
	private String mainAccount;
	/**
	 * 当前终端日期时间  长度 14H
	 */
	private String tradeTime;
	/**
	 * 随机数  长度 16A 8字节HEX
	 */
	private String random;
	/**
	 * 持卡人姓名明文  长度 20A
	 */
	private String cardOwnerName;
	/**
	 * 磁道数据 长度 512H
	 */
	private String magData;
	/**
	 * 当前终端日期时间 的密文 长度28A
	 */
	private String custEncDisp;
	/**
	 * 随机数 的密文 长度 50A
	 */
	private String custEncData;
	/**
	 * mac 长度 8A
	 */
	private String custMac;
	
	/**
	 * Leaves all eight fields null for filling through the setters.
	 */
	public ReadMagCardNo() {
		
	}
	
	/**
	 * Arguments are assigned in the same order the fields are declared; the super() call only runs
	 * the Object constructor.
	 */
	public ReadMagCardNo(String mainAccount, String tradeTime, String random, String cardOwnerName, String magData,
            String custEncDisp, String custEncData, String custMac) {
		super();
		this.mainAccount = mainAccount;
		this.tradeTime = tradeTime;
		this.random = random;
		this.cardOwnerName = cardOwnerName;
		this.magData = magData;
		this.custEncDisp = custEncDisp;
		this.custEncData = custEncData;
		this.custMac = custMac;
	}
	

	public String getMainAccount() {
		return mainAccount;
	}

	/**
	 * Stored as given; no masking or length check is applied to the account number.
	 */
	public void setMainAccount(String mainAccount) {
		this.mainAccount = mainAccount;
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

	public String getCardOwnerName() {
		return cardOwnerName;
	}

	public void setCardOwnerName(String cardOwnerName) {
		this.cardOwnerName = cardOwnerName;
	}

	public String getMagData() {
		return magData;
	}

	public void setMagData(String magData) {
		this.magData = magData;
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
	
	
}
