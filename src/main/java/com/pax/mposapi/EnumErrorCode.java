/*
 * Pairs each failure kind with a display message and a numeric code. getMessage(int) finds the
 * code by a linear scan and returns a fixed fallback text for codes not listed.
 */
package com.pax.mposapi;

public enum EnumErrorCode {
	NoConnect("未与设备连接",1),	
	StartTransFailure("交易发起失败",2),
	TransFailure("交易结果失败",3);
	
	
	private String message;
	private int code;
	
	EnumErrorCode(String value , int code){
		this.message = value;
		this.code = code;
	}
	
	public static String getMessage(int code){
		for(EnumErrorCode e : values()){
			if(e.getCode()==code){
				return e.getMessage();
			}
		}
		return "未知类型";
	} 
	
	public String getMessage(){
		return message;
	}
	
	public int getCode(){
		return code;
	}
}
