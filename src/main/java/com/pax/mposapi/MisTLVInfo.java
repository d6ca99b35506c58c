/*
 * Describes one known tag: its bytes, display name, encoding format, length and value type.
 * MisTLVValueConvert uses these to choose a conversion.
 */
package com.pax.mposapi;

public class MisTLVInfo {
	
	public static enum MisTLVDataTYPE {
		STR, DEC, INT, BOOLEAN, Money
	}
	
	/**
	 * The format picks the conversion; the data type is consulted only when the format is n.
	 */
	public static enum MisTLVDataFormat {
		b,ans, cn, n
	}
	
	private byte[] tag;
	private String tagInfo;
	private MisTLVDataFormat format;
	private int len;
	private MisTLVDataTYPE Type;

	MisTLVInfo(byte[] tag, String tagInfo, MisTLVDataFormat format, int len, MisTLVDataTYPE Type) {
		this.tag = tag;
		this.tagInfo = tagInfo;
		this.format = format;
		this.len = len;
		this.Type = Type;
	}

	public byte[] getTag() {
		return tag;
	}

	public String getTagInfo() {
		return tagInfo;
	}

	public MisTLVDataFormat getFormat() {
		return format;
	}
	public int getLen() {
		return len;
	}

	public MisTLVDataTYPE getType() {
		return Type;
	}

}
