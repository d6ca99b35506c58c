/*
 * Holds a terminal's identification and version details as plain strings. It can be filled in one
 * go through the twelve-argument constructor, or one field at a time through the setters after the
 * empty constructor. No getter or setter checks, trims or converts its value. The class implements
 * Serializable, so an instance can be written and read back with Java object serialization.
 */
package com.pax.mposapi;

import java.io.Serializable;

/**
 * Device information
 */
public class DeviceInfo implements Serializable {
	/**
	 * Java serialization compares this value when reading an instance back; a stream written with
	 * a different value fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every field starts as null, so each getter returns null until its field is set; nothing here
	 * turns null into an empty string.
	 */
	private String certNo;
	private String licenseNo;
	private String deviceType;
	private String hardwareVer;
	private String firmwareVer;
	private String terminalAppSource;
	private String sn;
	private String batchNotify;
	private String hardwareStatus;
	private String bootVer;
	private String kernelVer;
	private String driverVer;
	/**
	 * otherVer is not among the full constructor's parameters, so it stays null unless setOtherVer
	 * is called.
	 */
	private String otherVer;

	/**
	 * Empty constructor for filling the object field by field through the setters.
	 */
	public DeviceInfo(){}
	
	/**
	 * Parameters run in field order from certNo to driverVer. All of them are Strings, so swapping
	 * two arguments still compiles and silently stores the values in the wrong fields.
	 */
	public DeviceInfo(String certNo, String licenseNo, String deviceType,
			String hardwareVer, String firmwareVer,
			String terminalAppSource, String sn, String batchNotify,
			String hardwareStatus, String bootVer, String kernelVer,
			String driverVer) {
		super();
		this.certNo = certNo;
		this.licenseNo = licenseNo;
		this.deviceType = deviceType;
		this.hardwareVer = hardwareVer;
		this.firmwareVer = firmwareVer;
		this.terminalAppSource = terminalAppSource;
		this.sn = sn;
		this.batchNotify = batchNotify;
		this.hardwareStatus = hardwareStatus;
		this.bootVer = bootVer;
		this.kernelVer = kernelVer;
		this.driverVer = driverVer;
	}

	/* Getter and Setter */
	public String getCertNo() {
		return certNo;
	}

	public void setCertNo(String certNo) {
		this.certNo = certNo;
	}

	public String getLicenseNo() {
		return licenseNo;
	}

	public void setLicenseNo(String licenseNo) {
		this.licenseNo = licenseNo;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getHardwareVer() {
		return hardwareVer;
	}

	public void setHardwareVer(String hardwareVer) {
		this.hardwareVer = hardwareVer;
	}

	public String getFirmwareVer() {
		return firmwareVer;
	}

	public void setFirmwareVer(String firmwareVer) {
		this.firmwareVer = firmwareVer;
	}

	public String getTerminalAppSource() {
		return terminalAppSource;
	}

	public void setTerminalAppSource(String terminalAppSource) {
		this.terminalAppSource = terminalAppSource;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getBatchNotify() {
		return batchNotify;
	}

	public void setBatchNotify(String batchNotify) {
		this.batchNotify = batchNotify;
	}

	public String getHardwareStatus() {
		return hardwareStatus;
	}

	public void setHardwareStatus(String hardwareStatus) {
		this.hardwareStatus = hardwareStatus;
	}

	public String getBootVer() {
		return bootVer;
	}

	public void setBootVer(String bootVer) {
		this.bootVer = bootVer;
	}

	public String getKernelVer() {
		return kernelVer;
	}

	public void setKernelVer(String kernelVer) {
		this.kernelVer = kernelVer;
	}

	public String getDriverVer() {
		return driverVer;
	}

	public void setDriverVer(String driverVer) {
		this.driverVer = driverVer;
	}

	public String getOtherVer() {
		return otherVer;
	}

	public void setOtherVer(String otherVer) {
		this.otherVer = otherVer;
	}
}
