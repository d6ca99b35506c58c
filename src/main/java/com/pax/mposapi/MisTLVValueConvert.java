/*
 * Converts TLV values between raw bytes and display strings, using a table of MisTLVInfo entries.
 * To decode, getMisTLVValueName matches an entry by tag and renders the bytes. To encode,
 * getKeyData matches an entry by name and returns the tag with the encoded bytes. Both directions
 * switch first on the entry's format and then, for format n, on its data type, and each pair of
 * same-named helpers handles the two directions.
 */
package com.pax.mposapi;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * TLV 值转换
 */
public class MisTLVValueConvert {
	// TLV 信息表
	private static MisTLVInfo[] mTlvInfoArray = new MisTLVInfo[0];

	
	
	// 根据tag取TLV的名称和显示值
	public static MisTLVValue getMisTLVValueName(TLV tlv) {
		// The first entry whose tag matches wins; with no match the result stays null.
		MisTLVValue misTlvValue = null;
		int nIndex = -1;
		for (int i = 0; i < mTlvInfoArray.length; i++) {
			if (Arrays.equals(mTlvInfoArray[i].getTag(), tlv.getTag())) {// 找到对应的TLV
				nIndex = i;
				break;
			}
		}
		if (nIndex >= 0) {
			misTlvValue = new MisTLVValue();
			misTlvValue.setTag(mTlvInfoArray[nIndex].getTag());
			misTlvValue.setTagInfo(mTlvInfoArray[nIndex].getTagInfo());
			misTlvValue.setValue(getTlvValueString(mTlvInfoArray[nIndex],
					tlv.getData()));
		}

		return misTlvValue;
	}

	
	/**
	 * Returns {tag, encoded value} for the first entry whose name equals key. Returns null when no
	 * name matches or when the conversion yields null, for example for format b.
	 */
	public static byte[][] getKeyData(String key, String data) {
		
		byte[][] byteData = null;

		
		for (int i = 0; i < mTlvInfoArray.length; i++) {
			if (mTlvInfoArray[i].getTagInfo().equals(key)) {// 找到对应的TLV
				byte[] keyData = getTlvValueString(mTlvInfoArray[i], data);
				if(keyData != null) {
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
	 * 将字符串按TLV格式转换为byteData
	 * @param misTlvInfo
	 * @param strData
	 * @return
	 */
	private static byte[] getTlvValueString(
			MisTLVInfo misTlvInfo, String strData) {
		
		// Format b never fills data, so getKeyData returns null for such entries.
		byte[] data = null;
		switch (misTlvInfo.getFormat()) {
		case b:

			break;
		case ans:
			data = MisTLVValueConvert.getANSValue(strData);
			break;
		case cn:
			data = MisTLVValueConvert.getCNValue(strData);
			break;
		case n:
			switch (misTlvInfo.getType()) {
			case STR:
				data = MisTLVValueConvert.getIntSTRValue(strData);
				break;
			case DEC:
				data = MisTLVValueConvert.getIntDECValue(strData);
				break;
			case INT:
				data = MisTLVValueConvert.getIntValue(strData);
				break;
			case BOOLEAN:
				data = MisTLVValueConvert.getBooleanValue(strData);
				break;
			case Money:
				data = MisTLVValueConvert.getMoneyValue(misTlvInfo, strData);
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
	 * TLV byteData 转换为 strData
	 * @param misTlvInfo
	 * @param byteValue
	 * @return
	 */
	private static String getTlvValueString(MisTLVInfo misTlvInfo,
			byte[] byteValue) {
		// Format b renders as an empty string; an unmatched type under format n gives the
		// placeholder text.
		String strValue = "";
		switch (misTlvInfo.getFormat()) {
		case b:

			break;
		case ans:
			strValue = MisTLVValueConvert.getANSValue(byteValue);
			break;
		case cn:
			strValue = MisTLVValueConvert.getCNValue(byteValue);
			break;
		case n:
			switch (misTlvInfo.getType()) {
			case STR:
				strValue = MisTLVValueConvert.getIntSTRValue(byteValue);
				break;
			case DEC:
				strValue = MisTLVValueConvert.getIntDECValue(byteValue);
				break;
			case INT:
				strValue = MisTLVValueConvert.getIntValue(byteValue);
				break;
			case BOOLEAN:
				strValue = MisTLVValueConvert.getBooleanValue(byteValue);
				break;
			case Money:
				strValue = MisTLVValueConvert.getMoneyValue(byteValue);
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
	 * ANS
	 * 
	 * @param byteData
	 * @return
	 */
	private static String getANSValue(byte[] byteData) {
		// Decodes as GBK and falls back to an empty string if the charset is unsupported.
		String strValue = null;
		try {
			strValue = new String(byteData, "GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Log.e("转gbk", "转GBK错误");
			return "";

		}
		return strValue;
	}

	private static byte[] getANSValue(String strData) {
		byte[] data = null;
		try {
			data = strData.getBytes("GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Log.e("转gbk", "转GBK错误");
			return null;

		}
		return data;
	}
	/**
	 * CN
	 * 
	 * @param byteData
	 * @return
	 */
	private static String getCNValue(byte[] byteData) {
		// Hex digits with every F dropped, so F padding vanishes: 12 34 5F gives "12345".
		String strValue = "";
		String strTempValue = "";
		for (int i = 0; i < byteData.length; i++) {
			strTempValue += String.format("%02X", byteData[i]);
		}
		// 去除F
		for (int i = 0; i < strTempValue.length(); i++) {
			if (strTempValue.charAt(i) == 'F') {
				continue;
			} else {
				strValue += strTempValue.charAt(i);
			}
		}
		return strValue;
	}
	
	private static byte[] getCNValue(String strData) {
		// Odd lengths get an F pad in the low nibble: "12345" becomes "12345F", which encodes as
		// 12 34 5F.
		if(strData.length() % 2 != 0) {
			strData += "F";
		}
		return  PaxUtils.decimalStringToBCD(strData);
	}
	
	/**
	 * DEC
	 * 
	 * @param byteData
	 * @return
	 */
	private static String getIntDECValue(byte[] byteData) {
		// Leading zero bytes are skipped, but a zero nibble inside the first nonzero byte stays:
		// 00 01 23 gives "0123".
		String strValue = "";
		boolean isCount = false;
		for (int i = 0; i < byteData.length; i ++) {
			if (byteData[i] != 0x00) {
				isCount = true;
			}
			if (isCount) {
				strValue += String.format("%02X", byteData[i]);
			}
		}
		return strValue;
	}
	
	
	private static byte[] getIntDECValue(String strData) {
		// Odd lengths get a leading 0, so "123" encodes as 01 23.
		if(strData.length() % 2 != 0) {
			strData = "0" + strData;
		}
		return  PaxUtils.decimalStringToBCD(strData);
	}
	
	/**
	 * STR
	 * 
	 * @param byteData
	 * @return
	 */
	private static String getIntSTRValue(byte[] byteData) {
		// Every byte becomes two hex digits, with no zero stripping.
		String strValue = "";
		for (int i = 0; i < byteData.length; i++) {
			strValue += String.format("%02X", byteData[i]);
		}
		return strValue;
	}

	private static byte[] getIntSTRValue(String strData) {
		if(strData.length() % 2 != 0) {
			strData = "0" + strData;
		}
		return  PaxUtils.decimalStringToBCD(strData);
	}
	
	/**
	 * INT
	 * 
	 * @param byteData
	 * @return
	 */
	private static String getIntValue(byte[] byteData) {
		String strValue = "";
		for (int i = 0; i < byteData.length; i++) {
			strValue += String.format("%02X", byteData[i]);
		}
		return strValue;
	}
	
	private static byte[] getIntValue(String strData) {
		if(strData.length() % 2 != 0) {
			strData = "0" + strData;
		}
		return  PaxUtils.decimalStringToBCD(strData);
	}

	/**
	 * BOOLEAN 
	 * 
	 * @param byteData
	 * @return
	 */
	private static String getBooleanValue(byte[] byteData) {
		String strValue = "";
		// Only the first byte is read: zero means 否, anything else means 是. An empty array throws.
		if (byteData[0] == 0x00) {
			strValue = "否";
		} else {
			strValue = "是";
		}
		return strValue;
	}

	private static byte[] getBooleanValue(String strData) {
		byte [] data = new byte[1];
		// Only the exact text 否 encodes as 0x00; every other string becomes 0x01.
		if (strData.equals("否")) {
			data[0] = 0x00;
		} else {
			data[0] = 0x01;
		}
		return data;
	}
	/**
	 * Money
	 * 
	 * @param byteData
	 * @return
	 */
	private static String getMoneyValue(byte[] byteData) {
		String strValue = "";
		// The BCD digits are read as cents, so 00 00 00 01 23 45 gives "12345" and then "123.45".
		strValue = PaxUtils.pubByteToBCDString(byteData);
		strValue = String.valueOf(Long.valueOf(strValue) / 100) + "."
				+ String.format("%02d", Long.valueOf(strValue) % 100);
		return strValue;
	}
	
	private static byte[] getMoneyValue(MisTLVInfo misTlvInfo, String strData) {
		byte[] data;
		
		// The amount times 100 is rounded to whole cents and padded to 12 digits, then packed into
		// six BCD bytes. For example "12.5" gives "000000001250", which becomes 00 00 00 00 12 50.
		data = PaxUtils.decimalStringToBCD(String.format("%012.0f", Double.valueOf(strData)* 100));
		
			
		return data;
	}
	
	
}
