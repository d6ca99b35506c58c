/*
 * Reads one field from a ByteArrayInputStream according to its length format, then hands the bytes
 * to an EnumDataType to turn them into a string. N, AN and ANS use the caller's fixed length.
 * LLVAR and LLLVAR instead read a length prefix from the stream and ignore the len argument. Only
 * LLLVAR builds bytes in pack; every other constant returns null there.
 */
package com.pax.mposapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * data format type define
 *
 */
public enum EnumDataAttr {
	/**
	 * The fixed-length formats pass len through unchanged; its unit (bytes or BCD digits) is
	 * whatever the chosen EnumDataType expects.
	 */
	N("N"){
		@Override
		public String getString(EnumDataType type, int len, ByteArrayInputStream ins) {
			return type.getString(len, ins);
		}

		@Override
		public byte[] pack(EnumDataType type, byte[] data) throws IllegalArgumentException {
			return null;
		}
		
	},
	AN("AN"){
		@Override
		public String getString(EnumDataType type, int len, ByteArrayInputStream ins) {
			return type.getString(len, ins);
		}

		@Override
		public byte[] pack(EnumDataType type, byte[] data) throws IllegalArgumentException {
			return null;
		}
	},
	ANS("ANS"){
		@Override
		public String getString(EnumDataType type, int len, ByteArrayInputStream ins) {
			return type.getString(len, ins);
		}

		@Override
		public byte[] pack(EnumDataType type, byte[] data) throws IllegalArgumentException {
			return null;
		}
	},
	LLVAR("LLVAR"){
		@Override
		public String getString(EnumDataType type, int len, ByteArrayInputStream ins) throws IllegalArgumentException {
			// one length byte precedes the data
			int varlen = ins.read();
			// The prefix byte, 0 to 255, becomes the length; for example, a prefix of 0x0C reads
			// 12 units.
			return type.getString(varlen, ins);
		}

		@Override
		public byte[] pack(EnumDataType type, byte[] data) throws IllegalArgumentException {
			return null;
		}
	},
	LLLVAR("LLLVAR"){
		@Override
		public String getString(EnumDataType type, int len, ByteArrayInputStream ins) throws IllegalArgumentException {
			// two big-endian length bytes precede the data
			int varlen = (ins.read() * 256) + ins.read();
			// For example, prefix bytes 0x01 0x02 give 1*256+2 = 258 units.
			return type.getString(varlen, ins);
		}

		@Override
		public byte[] pack(EnumDataType type, byte[] data) throws IllegalArgumentException {
			ByteArrayOutputStream ons = new ByteArrayOutputStream();
			try {
				// The data length is cast to short before the prefix is written, so a length above
				// 32767 wraps to a negative value.
				ons.write(PaxUtils.pubShortToByte((short) data.length));
				ons.write(data);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return ons.toByteArray();
		}
	};
	
	private String format;
	EnumDataAttr(String attr){
		this.format = attr;
	}
	
	/**
	 * Matches the format name case-insensitively, so "lllvar" finds LLLVAR; an unknown name
	 * returns null.
	 */
	public static EnumDataAttr getFormat(String format){
		for(EnumDataAttr dataformat:EnumDataAttr.values()){
			if(dataformat.format.equalsIgnoreCase(format))
				return dataformat;
		}
		return null;
	}
	
	public abstract String getString(EnumDataType type,int len,ByteArrayInputStream ins)throws IllegalArgumentException;
	public abstract byte[] pack(EnumDataType type,byte[] data)throws IllegalArgumentException;
}
