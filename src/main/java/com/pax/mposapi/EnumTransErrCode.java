package com.pax.mposapi;

/**
 * 
 * 传输操作错误码(can't correctly receive error message,Regard as an error.)
 *
 */
public enum EnumTransErrCode {
	/**
	 * 主密钥不存在
	 */
	MkNotExist("主密钥不存在", 0x01), 
	/**
	 * 工作密钥不存在
	 */
	WkNotExist("工作密钥不存", 0x02),
	/**
	 * checkValue错误
	 */
	CheckValueError("CHECKVALUE错误", 0x03),
	/**
	 * (any)参数错误
	 */
	ParaError("(any)参数错误", 0x04),
	/**
	 * 可变数据域长度错误
	 */
	VarLenError("可变数据域长度错误", 0x05),
	/**
	 * 帧格式错误
	 */
	FrameFmtError("帧格式错误", 0x06),
	/**
	 * 操作异常
	 */
	OperatorExcption("操作异常", 0x07),
	/**
	 * 数据库操作失败
	 */
	DbError("数据库操作失败", 0x08),
	/**
	 * 未接打印机
	 */
	NoPrinter("未接打印机", 0x09),
	/**
	 * 未知命令
	 */
	UnKnownCmd("未知命令", 0x0A),
	/**
	 * lrc错误
	 */
	LrcError("lrc错误", 0x0B),
	/**
	 * 超时
	 */
	TimeOut("超时", 0x0C),
	/**
	 * other error
	 */
	OtherError("other error", 0x0D),
	/**
	 * 设备二次功能锁定
	 */
	TerminalLock("设备二次功能锁定", 0x0E),
	/**
	 * 暂不支持该参数
	 */
	ParaNotSupport("暂不支持该参数", 0x0F),
	/**
	 * normal
	 */
	Normal("normal", 0x10);
	
	private String message;
	private int code;
	EnumTransErrCode(String message,int code){
		this.message = message;
		this.code =code;
	}
	
	public static String getMessage(int code){
		for(EnumTransErrCode e:EnumTransErrCode.values()){
			if(e.getCode()==code)
				return e.getMessage();
		}
		return "";
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

}
