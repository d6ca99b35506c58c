/*
 * Holds a device's name, address and pairing flag with plain accessors. The no-argument
 * constructor leaves name and address null and marks the device unpaired.
 */
package com.pax.mposapi;

public class MposDevice {
	private String name;
	private String address;
	private boolean isPair;

	public MposDevice() {
		isPair = false;
	}

	public MposDevice(String name, String address, boolean isPair) {
		this.name = name;
		this.address = address;
		this.isPair = isPair;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isPair() {
		return isPair;
	}

	public void setPair(boolean isPair) {
		this.isPair = isPair;
	}

}
