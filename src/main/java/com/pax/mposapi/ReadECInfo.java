/*
 * Holds the string results of an electronic cash read: terminal number, two timestamps, random
 * value, encrypted payloads, MAC, extra data and a status code. It only stores and returns them.
 */
package com.pax.mposapi;

public class ReadECInfo {
	/**
     * 终端号
     */
    private String termNo;
    /**
	 * 当前终端日期时间(yyyyMMddHHmmss)
	 */
	private String tradeTime;
	/**
     * 读取电子现金的日期时间(YYYYMMDDHHMMSS)
     */
	private String readECTime;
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

    private String custData;
    /**
     * 0 成功 非0 失败
     */
    private String status = "";
    
    /**
     * The no-argument constructor leaves status as an empty string, while every other field stays
     * null.
     */
    public ReadECInfo() {
    	
    }
    
    /**
     * Parameters map one to one onto the fields in the same order, with cusMac stored as custMac.
     * A null status passed here replaces the empty default.
     */
    public ReadECInfo(String termNo,
    				  String tradeTime,
    				  String readECTime,
    				  String random, 
    				  String encData, 
    				  String custEncDisp, 
    				  String custEncData, 
    				  String cusMac,
    				  String custData,
    				  String status) {
    	this.termNo = termNo;
    	this.tradeTime = tradeTime;
    	this.readECTime = readECTime;
        this.random = random;
        this.encData = encData;
        this.custEncDisp = custEncDisp;
        this.custEncData = custEncData;
        this.custMac = cusMac;
        this.custData = custData;
        this.status = status;
    }
    
    public String getTermNo() {
        return termNo;
    }

    public void setTermNo(String termNo) {
        this.termNo = termNo;
    }
    
    public String getTradeTime() {
        return tradeTime;
    }
    
    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }
    
    /**
     * readECTime is kept apart from tradeTime, so both timestamps are held even when they differ.
     */
    public String getReadECTime() { 	
    	return readECTime;
    }
    
    public void SetReadECTime(String readECTime) {
    	this.readECTime = readECTime; 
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
	
	/**
	 * Returns the code exactly as set; nothing here turns it into a success or failure flag.
	 */
	public String getStatus() {
		return this.status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
}
