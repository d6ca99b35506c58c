/*
 * Immutable result holding the status and service code strings given to its constructor, returned
 * unchanged.
 */
package com.pax.mposapi;

/**
 * 打开读卡器结果
 * 返回：
 * status		读卡状态码
 * serviceCode	服务代码
 */
public class OpenReader {
	/**
	 * 读卡状态码
	 */
	private String status;
	/**
	 * 服务代码
	 */
	private String serviceCode;

	public OpenReader(String status, String serviceCode) {
		this.status = status;
		this.serviceCode = serviceCode;
	}

	public String getStatus() {
		return status;
	}

	public String getServiceCode() {
		return serviceCode;
	}
}
