/*
 * Lists the waiting stages of a transaction, each with a display message and a code from 1 to 5.
 * getMessage(int) scans the constants and returns a fixed fallback text for unknown codes.
 */
package com.pax.mposapi;

public enum EnumProgressCode {
	WaitConfirm("等待用户确认",1),	
	WaitSwipeCard("等待用户刷卡",2),
	WaitPin("等待用户输入密码",3),
	WaitRePin("请重新输入密码",4),
	WaitNet("正在与后台通讯",5);
	
	
	private String message;
	private int code;
	
	EnumProgressCode(String value , int code){
		this.message = value;
		this.code = code;
	}
	
	public static String getMessage(int code){
		for(EnumProgressCode e : values()){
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
