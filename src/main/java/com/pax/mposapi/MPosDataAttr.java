/*
 * Immutable description of one answer field: its comment, its EnumDataAttr and EnumDataType, and a
 * length. LibraryTest shows EnumDataAttr.getString reading a field this way, with the given length
 * ignored for LLVAR and LLLVAR, whose length comes from the stream.
 */
package com.pax.mposapi;

/**
 * Describes one answer field: its comment, its length form (EnumDataAttr), how its bytes read
 * (EnumDataType) and its fixed length, which LLVAR and LLLVAR fields take from the wire instead.
 */
public class MPosDataAttr {
	private String comment;
	private EnumDataAttr attr;
	private EnumDataType type;
	private int len;

	public MPosDataAttr(String comment, EnumDataAttr attr, EnumDataType type, int len) {
		this.comment = comment;
		this.attr = attr;
		this.type = type;
		this.len = len;
	}

	public String getComment() {
		return comment;
	}

	public EnumDataAttr getAttr() {
		return attr;
	}

	public EnumDataType getType() {
		return type;
	}

	public int getLen() {
		return len;
	}
}
