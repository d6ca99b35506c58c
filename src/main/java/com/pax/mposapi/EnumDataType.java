/*
 * Turns bytes read from a stream into a string, in one of three ways. ASC decodes them as GBK
 * text. HEX and BCD print each byte as two uppercase hex digits. BCD's len counts digits, not
 * bytes.
 */
package com.pax.mposapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 
 * EnumDataType define
 *
 */
public enum EnumDataType {
	ASC("ASC"){
		@Override
		public String getString(int len, ByteArrayInputStream ins)throws IllegalArgumentException{
			byte[] data = new byte[len];
			try {
				// If fewer than len bytes remain, the rest of data stays zero; HEX and BCD then
				// print those bytes as "00".
				ins.read(data);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("");
			}
			
			String str=null;
			try {
				// With GBK, len counts bytes, not characters, since one Chinese character takes
				// two bytes.
				str = new String(data,"GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("");
			}
			return str;			
		}
		
	},
	HEX("HEX"){
		@Override
		public String getString(int len, ByteArrayInputStream ins) throws IllegalArgumentException {
			byte[] data = new byte[len];
			try {
				ins.read(data);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("");
			}
			
			String str="";
			for(int i=0;i<data.length;i++){
				// %X with a Byte argument prints its unsigned value, so (byte)0xAB gives "AB"
				// rather than a negative number.
				str+= String.format("%02X",data[i]);
			}
			return str;
		}
		
	},
	BCD("BCD"){
		@Override
		public String getString(int len, ByteArrayInputStream ins) throws IllegalArgumentException {
			// two digits per byte; an odd count fills its last byte with a pad nibble
			byte[] data = new byte[(len+1)/2];
			try {
				ins.read(data);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("");
			}
			
			String str="";
			for(int i=0;i<data.length;i++){
				str+= String.format("%02X",data[i]);
			}
			return str;
		}
		
	};
	
	String type;
	EnumDataType(String type){
	    this.type = type;
	}
	
	/**
	 * Unlike EnumDataAttr.getFormat, this match is case-sensitive; an unknown name returns null.
	 */
	public static EnumDataType getType(String type){
		for(EnumDataType datatype:EnumDataType.values()){
			if(datatype.type.equals(type))
				return datatype;
		}
		return null;
	}

	
	public abstract String getString(int len, ByteArrayInputStream ins)throws IllegalArgumentException;
}
