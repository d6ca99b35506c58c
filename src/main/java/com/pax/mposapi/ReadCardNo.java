/*
 * Holds the values returned by a card-number read as plain strings; nothing here parses or checks
 * them.
 */
package com.pax.mposapi;

public class ReadCardNo {
	/**
	 * 当前终端日期时间(yyyyMMddHHmmss)
	 */
	private String tradeTime;
    /**
     * 随机数（16H ASCII）
     */
    private String random;
    /**
     * 129H 返回的是有长度的DE55(汉字+银商)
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
     *  8H Mac
     */
    private String custMac;
    
    /**
     * Leaves every field null until the setters fill it.
     */
    public ReadCardNo() {
    	
    }
    
    /**
     * Arguments are stored in declaration order; the last one, cusMac, becomes custMac.
     */
    public ReadCardNo(String tradeTime, String random, String encData, String custEncDisp, String custEncData,
            String cusMac) {
    	this.tradeTime = tradeTime;
        this.random = random;
        this.encData = encData;
        this.custEncDisp = custEncDisp;
        this.custEncData = custEncData;
        this.custMac = cusMac;
    }
    
    /**
     * Returned exactly as stored; the yyyyMMddHHmmss format is not enforced anywhere here.
     */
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
    
}
