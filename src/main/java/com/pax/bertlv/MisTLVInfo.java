/*
 * Describes one known TLV field: its tag bytes, the name callers use for it, how its value is
 * encoded and what kind of value it holds. MisTLVValueConvert holds a fixed table of these records
 * and chooses a conversion from the format and type.
 */
package com.pax.bertlv;

public class MisTLVInfo {

	/**
	 * Package-private, so instances are built inside this package, such as in MisTLVValueConvert's
	 * table.
	 */
	MisTLVInfo(byte[] tag, String tagInfo, MisTLVDataFormat format, int len,
			MisTLVDataTYPE Type) {
		this.tag = tag;
		this.tagInfo = tagInfo;
		this.format = format;
		this.len = len;
		this.Type = Type;
	}

	private byte[] tag;
	private String tagInfo;
	private MisTLVDataFormat format;
	private int len;
	private MisTLVDataTYPE Type;

	/**
	 * Format codes; the converter handles ans, cn and n, and for n it also switches on
	 * MisTLVDataTYPE.
	 */
	public enum MisTLVDataFormat {
		b, ans, cn, n
	}

	public enum MisTLVDataTYPE {
		STR, DEC, INT, BOOLEAN, Money
	}


    public byte[] getTag() {
        return this.tag;
    }

    public String getTagInfo() {
        return this.tagInfo;
    }

    public MisTLVDataFormat getFormat() {
        return this.format;
    }

    public int getLen() {
        return this.len;
    }

    public MisTLVDataTYPE getType() {
        return this.Type;
    }
}
