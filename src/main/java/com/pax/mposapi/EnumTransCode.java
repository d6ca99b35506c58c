/*
 * Names the transaction operations, each with a display message and a code from 1 to 5.
 * getMessage(int) scans the constants for a matching code and falls back to a fixed text when none
 * matches.
 */
package com.pax.mposapi;

public enum EnumTransCode {
	DownloadMainKey("主密钥下载",1),	
	DownLoadWorkingKey("工作密钥下载",2),
	Trans("消费 、撤销",3),
	GetMac("获取MAC",4),
	EmvSecAuthor("EMV 二次验证",5);
	
	
	private String message;
	private int code;
	
	EnumTransCode(String value , int code){
		this.message = value;
		this.code = code;
	}
	
	public static String getMessage(int code){
		for(EnumTransCode e : values()){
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
