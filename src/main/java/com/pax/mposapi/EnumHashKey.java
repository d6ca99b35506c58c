/*
 * Maps byte tags to named keys, and each constant supplies its own conversion of a tag into a
 * string map. getEnum returns the constant whose tag has equal contents, compared element by
 * element rather than by identity, or null when none matches.
 */
package com.pax.mposapi;

import java.util.Arrays;
import java.util.HashMap;

public enum EnumHashKey {
	amount("amount","".getBytes()){
		public HashMap<String, String> getValue(byte[] tag) {
			return null;
		}
	};
	
	
	
	EnumHashKey(String key, byte[] tag){
		this.key = key;
		this.tag = tag;
	}

	private String key;
	private byte[] tag;
	
	
	public static EnumHashKey getEnum(byte[] tag){
		for(EnumHashKey e : values()){
			if(Arrays.equals(e.tag, tag)){
				return e;
			}
		}
		return null;
	}
	

	public abstract HashMap<String, String> getValue(byte[] tag );

	
	public String getKey() {
		return key;
	}
	
	public byte[] getTag() {
		return tag;
	}
	
}
