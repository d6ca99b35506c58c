/*
 * Immutable pair of a field's comment and the string value decoded for it.
 */
package com.pax.mposapi;

/**
 * One parsed answer field: the comment of its MPosDataAttr and the value read from the wire.
 */
public class MPosData {
	private String comment;
	private String value;

	public MPosData(String comment, String value) {
		this.comment = comment;
		this.value = value;
	}

	public String getComment() {
		return comment;
	}

	public String getValue() {
		return value;
	}
}
