/*
 * Holds a tag with its display name and its value as text, as filled in by
 * MisTLVValueConvert.getMisTLVValueName. Name and value default to empty strings.
 */
package com.pax.mposapi;

/**
 * TLV 值对象
 */
public class MisTLVValue {

	private byte[] Tag = null;
	private String TagInfo = "";
	private String Value = "";

	public byte[] getTag() {
		return Tag;
	}

	public String getTagInfo() {
		return TagInfo;
	}
	
	public String getValue() {
		return Value;
	}

	public void setTag(byte[] tag) {
		this.Tag = tag;
	}

	public void setTagInfo(String tagInfo) {
		this.TagInfo = tagInfo;
	}

	public void setValue(String value) {
		this.Value = value;
	}

}
