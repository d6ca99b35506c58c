/*
 * Converts TLV values between raw bytes and display strings, driven by the mTlvInfoArray table.
 * getMisTLVValueName looks up a parsed MisTLV by tag and turns its bytes into a named MisTLVValue.
 * getKeyData goes the other way: it looks up an entry by name and encodes a string into the tag
 * and value bytes. Each direction dispatches in an overloaded getTlvValueString on the entry's
 * format and, for n, its type: GBK text, BCD with F padding, hex digits, a one-byte flag or a cent
 * amount.
 */
package com.pax.bertlv;

import android.util.Log;

import com.pax.bertlv.MisTLVInfo.MisTLVDataFormat;
import com.pax.bertlv.MisTLVInfo.MisTLVDataTYPE;
import com.pax.mposapi.MisTLVValue;
import com.pax.mposapi.PaxUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MisTLVValueConvert {
	/**
	 * Lookups scan this array in order and stop at the first hit, by tag bytes in one direction
	 * and by name in the other; only the format and type choose the conversion.
	 */
	private static MisTLVInfo[] mTlvInfoArray = {
			new MisTLVInfo(MisConstants.TAG.CardNo, "cardNo",
					MisTLVDataFormat.ans, 0x13, MisTLVDataTYPE.STR),
			new MisTLVInfo(MisConstants.TAG.SW_DATA1_TAG, "swipeData1",
					MisTLVDataFormat.ans, 102, MisTLVDataTYPE.STR),
			new MisTLVInfo(MisConstants.TAG.SW_DATA2_TAG, "swipeData2",
					MisTLVDataFormat.ans, 102, MisTLVDataTYPE.STR),
			new MisTLVInfo(MisConstants.TAG.PIN_TAG, "pin", MisTLVDataFormat.n,
					8, MisTLVDataTYPE.INT),
			new MisTLVInfo(MisConstants.TAG.EXPRIY_TAG, "expriyDate",
					MisTLVDataFormat.ans, 0x4, MisTLVDataTYPE.STR),
			new MisTLVInfo(MisConstants.TAG.CARD_SEQ_TAG, "cardSeq",
					MisTLVDataFormat.ans, 0x2, MisTLVDataTYPE.STR),
			new MisTLVInfo(MisConstants.TAG.NAME_TAG, "name",
					MisTLVDataFormat.ans, 0x02, MisTLVDataTYPE.STR),
			new MisTLVInfo(MisConstants.TAG.FIELD55_TAG, "field55",
					MisTLVDataFormat.n, 0x8, MisTLVDataTYPE.INT),
			new MisTLVInfo(MisConstants.TAG.MACKEY_DATA, "mac",
					MisTLVDataFormat.n, 0x8, MisTLVDataTYPE.INT) };

	/**
	 * Returns null when the tag is not in the table.
	 */
	public static MisTLVValue getMisTLVValueName(MisTLV misTLV) {
		MisTLVValue misTlvValue = null;
		int nIndex = -1;
		for (int i = 0; i < mTlvInfoArray.length; i++) {
			if (Arrays.equals(mTlvInfoArray[i].getTag(), misTLV.getTag())) {
				nIndex = i;
				break;
			}
		}
		if (nIndex >= 0) {
			misTlvValue = new MisTLVValue();
			misTlvValue.setTag(mTlvInfoArray[nIndex].getTag());
			misTlvValue.setTagInfo(mTlvInfoArray[nIndex].getTagInfo());
			misTlvValue.setValue(getTlvValueString(mTlvInfoArray[nIndex],
					misTLV.getData()));
		}
		return misTlvValue;
	}

	/**
	 * Returns {tag, encoded value}, or null when the name is unknown or the encoder returns null.
	 */
	public static byte[][] getKeyData(String key, String data) {
		byte[][] byteData = null;
		for (int i = 0; i < mTlvInfoArray.length; i++) {
			if (mTlvInfoArray[i].getTagInfo().equals(key)) {
				byte[] keyData = getTlvValueString(mTlvInfoArray[i], data);
				if (keyData != null) {
					byteData = new byte[2][];
					byteData[0] = mTlvInfoArray[i].getTag();
					byteData[1] = keyData;
				}
				break;
			}
		}
		return byteData;
	}

	/**
	 * Encoding direction; returns null for a format or type it does not handle.
	 */
	private static byte[] getTlvValueString(MisTLVInfo misTlvInfo, String strData) {
		byte[] data = null;
		switch (misTlvInfo.getFormat()) {
		case ans:
			data = getANSValue(strData);
			break;
		case cn:
			data = getCNValue(strData);
			break;
		case n:
			switch (misTlvInfo.getType()) {
			case STR:
				data = getIntSTRValue(strData);
				break;
			case DEC:
				data = getIntDECValue(strData);
				break;
			case INT:
				data = getIntValue(strData);
				break;
			case BOOLEAN:
				data = getBooleanValue(strData);
				break;
			case Money:
				data = getMoneyValue(misTlvInfo, strData);
				break;
			default:
				data = null;
				break;
			}
			break;
		default:
			break;
		}
		return data;
	}
	/**
	 * Decoding direction; an unhandled format gives an empty string, and an unhandled n type gives
	 * a fixed label.
	 */
	private static String getTlvValueString(MisTLVInfo misTlvInfo,
			byte[] byteValue) {
		String strValue = "";
		switch (misTlvInfo.getFormat()) {
		case ans:
			strValue = getANSValue(byteValue);
			break;
		case cn:
			strValue = getCNValue(byteValue);
			break;
		case n:
			switch (misTlvInfo.getType()) {
			case STR:
				strValue = getIntSTRValue(byteValue);
				break;
			case DEC:
				strValue = getIntDECValue(byteValue);
				break;
			case INT:
				strValue = getIntValue(byteValue);
				break;
			case BOOLEAN:
				strValue = getBooleanValue(byteValue);
				break;
			case Money:
				strValue = getMoneyValue(byteValue);
				break;
			default:
				strValue = "未定义类型";
				break;
			}
			break;
		default:
			strValue = "";
			break;
		}
		return strValue;
	}

	/**
	 * Decodes with the GBK charset; an empty string is returned if the charset is unavailable.
	 */
	private static String getANSValue(byte[] byteData) {
		String strValue = null;
		try {
			strValue = new String(byteData, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("转gbk", "转GBK错误");
			return "";
		}
		return strValue;
	}
	/**
	 * Returns null instead of an empty string when GBK is unavailable, so getKeyData then returns
	 * null.
	 */
	private static byte[] getANSValue(String strData) {
		byte[] data = null;
		try {
			data = strData.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("转gbk", "转GBK错误");
			return null;
		}
		return data;
	}

	/**
	 * Renders each byte as two hex digits and drops every 'F' character in the result: 12 34 5F
	 * becomes "12345".
	 */
	private static String getCNValue(byte[] byteData) {
		String strValue = "";
		String strTempValue = "";
		for (int i = 0; i < byteData.length; i++) {
			strTempValue += String.format("%02X", byteData[i]);
		}
		// drop the 'F' padding nibbles
		for (int i = 0; i < strTempValue.length(); i++) {
			if (strTempValue.charAt(i) != 'F')
				strValue += strTempValue.charAt(i);
		}
		return strValue;
	}
	/**
	 * An odd digit count gets a trailing F so the digits fill whole bytes: "12345" is passed on as
	 * "12345F".
	 */
	private static byte[] getCNValue(String strData) {
		strData = (strData.length() % 2 == 0) ? strData : (strData + "F");
		return PaxUtils.decimalStringToBCD(strData);
	}

	/**
	 * Leading zero bytes are skipped, but a zero nibble inside the first nonzero byte stays: 00 00
	 * 01 23 gives "0123".
	 */
	private static String getIntDECValue(byte[] byteData) {
		String strValue = "";
		boolean bCount = false;
		// skip leading zero bytes
		for (int i = 0; i < byteData.length; i++) {
			if (byteData[i] != 0)
				bCount = true;
			if (bCount)
				strValue += String.format("%02X", byteData[i]);
		}
		return strValue;
	}
	/**
	 * An odd digit count gets a leading 0, so "123" is encoded from "0123".
	 */
	private static byte[] getIntDECValue(String strData) {
		strData = (strData.length() % 2 == 0) ? strData : ("0" + strData);
		return PaxUtils.decimalStringToBCD(strData);
	}

	/**
	 * Gives each byte as two hex digits, keeping leading zeros.
	 */
	private static String getIntSTRValue(byte[] byteData) {
		String strValue = "";
		for (int i = 0; i < byteData.length; i++) {
			strValue += String.format("%02X", byteData[i]);
		}
		return strValue;
	}
	private static byte[] getIntSTRValue(String Data) {
		String strData = (Data.length() % 2 == 0) ? Data : ("0" + Data);
		return PaxUtils.decimalStringToBCD(strData);
	}


	/**
	 * Gives each byte as two hex digits with no trimming; getIntSTRValue renders the same way.
	 */
	private static String getIntValue(byte[] byteData) {
		String strValue = "";
		for (int i = 0; i < byteData.length; i++) {
			strValue += String.format("%02X", byteData[i]);
		}
		return strValue;
	}
	private static byte[] getIntValue(String Data) {
		String strData = (Data.length() % 2 == 0) ? Data : ("0" + Data);
		return PaxUtils.decimalStringToBCD(strData);
	}


	/**
	 * Reads only the first byte, so an empty array throws; zero maps to 否 and any other value to
	 * 是.
	 */
	private static String getBooleanValue(byte[] byteData) {
		String strValue = "";
		if (byteData[0] == 0)
			strValue = "否";
		else
			strValue = "是";
		return strValue;
	}
	/**
	 * Only the exact string 否 encodes as 0; any other input, including 是, encodes as 1.
	 */
	private static byte[] getBooleanValue(String Data) {
		byte[] data = new byte[1];
		if (Data.equals("否"))
			data[0] = 0;
		else
			data[0] = 1;
		return data;
	}

	// BCD amount in cents to "yuan.cents"
	private static String getMoneyValue(byte[] byteData) {
		// Parses the digits as a whole count of cents: "000000012345" becomes 12345 and is shown
		// as "123.45".
		String strValue = PaxUtils.pubByteToBCDString(byteData);
		strValue = String.valueOf(Long.valueOf(strValue) / 100) + "."
				+ String.format("%02d", Long.valueOf(strValue) % 100);
		return strValue;
	}
	// amount to 12-digit BCD in cents
	private static byte[] getMoneyValue(MisTLVInfo misTlvInfo,String Data) {
		// The amount times 100 is rounded and zero-padded to 12 digits: "123.45" becomes
		// "000000012345" before BCD packing.
		byte[] data = PaxUtils.decimalStringToBCD(String.format("%012.0f", Double.valueOf(Data)*100));
		return data;
	}
}
