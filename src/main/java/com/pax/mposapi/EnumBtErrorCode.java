/*
 * Pairs each Bluetooth error code, 0 through 4, with its display message; the static
 * getMessage(int) maps a numeric code back to that message.
 */
package com.pax.mposapi;

/**
 * 
 * 蓝牙错误ID(bluetooth Error ID)
 *
 */
public enum EnumBtErrorCode {
	/**
	 * 正常
	 */
	Normal("正常",0),
	/**
	 * 未连接
	 */
	NoConnect("未连接",1),
	/**
	 * 发送错误
	 */
	SendFailure("交易发起失败",2),
	/**
	 * 接收错误
	 */
	RecvFailure("接收错误",3),
	/**
	 * 交易错误
	 */
	TradeFailure("交易错误",4);
	
	private String message;
	private int code;
	EnumBtErrorCode(String message,int code){
		this.message = message;
		this.code =code;
	}
	
	public static String getMessage(int code){
		for(EnumBtErrorCode e:EnumBtErrorCode.values()){
			if(e.getCode()==code)
				return e.getMessage();
		}
		// A code outside 0 to 4 yields an empty string rather than null.
		return "";
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}
}
