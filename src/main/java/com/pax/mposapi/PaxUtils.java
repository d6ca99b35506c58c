/*
 * Static helpers that convert between digit strings, BCD bytes and hex text, split and join
 * two-byte lengths, build LLVAR and LLLVAR length prefixes, and log byte arrays as hex.
 */
package com.pax.mposapi;

import android.util.Log;

public class PaxUtils {
	/**
	 * string 转换为BCD码，奇数长度时左补0
	 */
	public static byte[] decimalStringToBCD(String str) {
		if (str.length() % 2 != 0) {
			str = "0" + str;
		}
		int len = str.length() / 2;
		byte[] result = new byte[len];
		char[] chars = str.toCharArray();
		for (int i = 0; i < len; i++) {
			// Each character pair becomes one byte, high nibble first, so "1234" gives 12 34. Hex
			// letters are accepted in either case.
			result[i] = (byte) ((toByte(chars[2 * i + 0]) << 4) | (toByte(chars[2 * i + 1]) << 0));
		}
		return result;
	}
	
	private static byte toByte (char c) {
		byte b = (byte)"0123456789ABCDEF".indexOf(c);
		if (b == -1) {
			b = (byte)"0123456789abcdef".indexOf(c);
		}
		return b;
	}
	
	
	/**
	 * @param index  索引
	 */
	public static String IntToChar(int index) {
		// Indexes 0 to 29 pick one character of the 30-symbol alphabet, so 10 gives "A"; anything
		// above 29 gives "0".
		if (index > 29) {
			return "0";
		} else {
			String sBase = "0123456789ABCDEFGHIJKLMNOPQRST";
			return sBase.substring(index, index+1);
		}
	}
	
	/**
	 * 将byte值转换成BCD码值
	 */
	public static String pubByteToBCDString(byte[] data) {
		String strHex = "";
		if (data == null) {
			return "";
		}
		for (int i = 0; i < data.length; i++) {

			strHex += String.format("%02X", data[i]);
		}
		return strHex;

	}

	public static int pubBcdToInt(byte[] value) {
		// The hex digits of the first two bytes are read as a decimal number: 01 23 gives 123.
		return Integer.valueOf(String.format("%02X", value[0])
				+ String.format("%02X", value[1]));
	}
	
	public static void displayDebug(String tag, byte[] value) {
		String strDisp = "";
		for (int i = 0; i < value.length; i++) {
			strDisp += String.format("%02X ", value[i]);
		}
		Log.e(tag, strDisp);
		
	}

	public static short pubByteArrayToShort(byte[] byteArray) {

		// Big-endian: 01 2C gives 300.
		return (short) (((byteArray[0] << 8) & 0x0000ff00) + (byteArray[1] & 0x000000ff));

	}
	
	public static byte[] pubShortToByte(short len) {
		byte[] byteLen = new byte[2];
		byteLen[0] = (byte) ((len >> 8)&0xff);
		byteLen[1] = (byte)(len & 0xff);
		return byteLen;

	}
	
	public static byte getLLVARLen(int value) {
		// Two decimal digits become one BCD byte, so 37 gives 0x37. Values above 99 produce more
		// bytes, and only the first one is returned.
		String strValue = String.format("%02d", value);
		return PaxUtils.decimalStringToBCD(strValue)[0];
	}
	
	public static byte[] getLLLVAR(int value) {
		// Four decimal digits become two BCD bytes, so 256 gives 02 56.
		String strValue = String.format("%04d", value);
		return PaxUtils.decimalStringToBCD(strValue);
	}
	
}
