/*
 * Turns raw response bytes from the card terminal into field values, using static tables of field
 * descriptors that each give a label, an attribute, an encoding and a declared length. Each public
 * parser wraps the response in a fresh ByteArrayInputStream and calls unPack once per descriptor.
 * Every field starts where the previous one ended, so a table's order is the order of the bytes.
 * Most parsers collect label/value pairs into a list. The PIN, CA, AID and PBOC-start parsers fill
 * dedicated result objects, and some of them skip fields depending on values read earlier. The
 * only state shared between calls is the read-only descriptor tables.
 */
package com.pax.mposapi;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class MPosDataUtils {
	/**
	 * Device-info layout: ten fixed-length fields (eight ASCII, then two HEX) followed by four
	 * LLVAR ASCII fields declared with length 0. Reordering or resizing an entry shifts every
	 * field after it.
	 */
	private static final MPosDataAttr deviceStruct[] = {
			new MPosDataAttr("安全认证编号", EnumDataAttr.AN, EnumDataType.ASC, 6),
			new MPosDataAttr("银联mPOS终端入网编许可号", EnumDataAttr.AN,
					EnumDataType.ASC, 5),
			new MPosDataAttr("设备型号", EnumDataAttr.ANS, EnumDataType.ASC, 8),
			new MPosDataAttr("硬件版本号", EnumDataAttr.ANS, EnumDataType.ASC, 20),
			new MPosDataAttr("固件版本号", EnumDataAttr.ANS, EnumDataType.ASC, 20),
			new MPosDataAttr("终端应用版本来源码", EnumDataAttr.AN, EnumDataType.ASC, 2),
			new MPosDataAttr("终端应用版本号", EnumDataAttr.AN, EnumDataType.ASC, 6),
			new MPosDataAttr("设备序列号", EnumDataAttr.AN, EnumDataType.ASC, 24),
			new MPosDataAttr("批上送指示", EnumDataAttr.N, EnumDataType.HEX, 1),
			new MPosDataAttr("硬件模块状态", EnumDataAttr.N, EnumDataType.HEX, 8),
			new MPosDataAttr("BOOT版本号", EnumDataAttr.LLVAR, EnumDataType.ASC, 0),
			new MPosDataAttr("内核版本号", EnumDataAttr.LLVAR, EnumDataType.ASC, 0),
			new MPosDataAttr("驱动版本号", EnumDataAttr.LLVAR, EnumDataType.ASC, 0),
			new MPosDataAttr("其他版本号", EnumDataAttr.LLVAR, EnumDataType.ASC, 0) };

	/**
	 * Single 14-character ASCII field, read by getTimeArray.
	 */
	private static final MPosDataAttr getTimeStruct[] = { new MPosDataAttr(
			"当前时间", EnumDataAttr.AN, EnumDataType.ASC, 14) };

	/**
	 * Both fields are declared AN but decoded as HEX, one and three bytes long.
	 */
	private static final MPosDataAttr openReaderStruct[] = {
			new MPosDataAttr("读卡状态码", EnumDataAttr.AN, EnumDataType.HEX, 1),
			new MPosDataAttr("服务代码", EnumDataAttr.AN, EnumDataType.HEX, 3) };

	/**
	 * A BCD time of declared length 14 and an 8-byte HEX random value come first, then three LLVAR
	 * HEX fields and an 8-byte HEX MAC.
	 */
	private static final MPosDataAttr readCardNoStruct[] = {
			new MPosDataAttr("终端交易时间", EnumDataAttr.AN, EnumDataType.BCD, 14),
			new MPosDataAttr("随机数", EnumDataAttr.AN, EnumDataType.HEX, 8),
			new MPosDataAttr("加密数据", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义显示内容密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义加密数据密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义数据MAC", EnumDataAttr.AN, EnumDataType.HEX, 8) };

	/**
	 * Same leading BCD time as the encrypted card-number layout, but followed by plain HEX and
	 * ASCII fields ending in an LLVAR card number.
	 */
	private static final MPosDataAttr readPlainCardNoStruct[] = {
			new MPosDataAttr("终端交易时间", EnumDataAttr.AN, EnumDataType.BCD, 14),
			new MPosDataAttr("卡序列号明文", EnumDataAttr.AN, EnumDataType.HEX, 3),
			new MPosDataAttr("卡有效期明文", EnumDataAttr.AN, EnumDataType.HEX, 4),
			new MPosDataAttr("卡号", EnumDataAttr.LLVAR, EnumDataType.ASC, 0) };

	/**
	 * Unlike the other card layouts, this one starts with a 19-character ASCII account field
	 * before the BCD time.
	 */
	private static final MPosDataAttr readCardMagNoStruct[] = {
			new MPosDataAttr("主账号", EnumDataAttr.N, EnumDataType.ASC, 19),
			new MPosDataAttr("终端交易时间", EnumDataAttr.AN, EnumDataType.BCD, 14),
			new MPosDataAttr("随机数", EnumDataAttr.AN, EnumDataType.HEX, 8),
			new MPosDataAttr("持卡人姓名", EnumDataAttr.ANS, EnumDataType.ASC, 26),
			new MPosDataAttr("金额+二三磁道数据密文长度", EnumDataAttr.LLVAR,
					EnumDataType.BCD, 0),
			new MPosDataAttr("自定义显示内容密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义加密数据密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义数据MAC", EnumDataAttr.AN, EnumDataType.HEX, 8) };
	/**
	 * Not iterated: getPinInfoArray picks entries by index 0 to 3, so their positions must not
	 * change.
	 */
	private static final MPosDataAttr pinStruct[] = {
			new MPosDataAttr("输密状态码", EnumDataAttr.N, EnumDataType.HEX, 1),
			new MPosDataAttr("PINBLOCK密文", EnumDataAttr.N, EnumDataType.HEX, 8),
			new MPosDataAttr("金额密文", EnumDataAttr.N, EnumDataType.HEX, 8),
			new MPosDataAttr("MAC", EnumDataAttr.N, EnumDataType.HEX, 8) };

	/**
	 * getUpdateCaArray reads only entry 1, once per key, and takes the count directly as a raw
	 * byte instead of through entry 0.
	 */
	private static final MPosDataAttr updateCaStruct[] = {
			new MPosDataAttr("公钥条数", EnumDataAttr.N, EnumDataType.HEX, 1),
			new MPosDataAttr("RID", EnumDataAttr.N, EnumDataType.HEX, 6) };

	/**
	 * getUpdateAidArray likewise reads only entry 1, the LLVAR HEX descriptor, once per AID.
	 */
	private static final MPosDataAttr updateAidStruct[] = {
			new MPosDataAttr("AID个数", EnumDataAttr.N, EnumDataType.HEX, 1),
			new MPosDataAttr("AID", EnumDataAttr.LLVAR, EnumDataType.HEX, 6) };

	/**
	 * Read by index 0 to 10 in startPBOCArray. Entry 5 is read only for one status value, so entry
	 * indices, not stream offsets, stay fixed.
	 */
	private static final MPosDataAttr startPBOCStruct[] = {
			new MPosDataAttr("执行结果", EnumDataAttr.N, EnumDataType.HEX, 1),
			new MPosDataAttr("明细记录索引", EnumDataAttr.AN, EnumDataType.HEX, 2),
			new MPosDataAttr("终端交易时间", EnumDataAttr.AN, EnumDataType.BCD, 14),
			new MPosDataAttr("随机数", EnumDataAttr.AN, EnumDataType.HEX, 8),
			new MPosDataAttr("输密状态码", EnumDataAttr.N, EnumDataType.HEX, 1),
			new MPosDataAttr("PINBLOCK密文", EnumDataAttr.N, EnumDataType.HEX, 8),
			new MPosDataAttr("加密数据", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义显示内容密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义加密数据密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义数据MAC", EnumDataAttr.AN, EnumDataType.HEX, 8),
			new MPosDataAttr("交易相关数据", EnumDataAttr.LLVAR, EnumDataType.HEX, 0) };

	/**
	 * The only table with an LLLVAR field; all other variable fields here are LLVAR.
	 */
	private static final MPosDataAttr pbocAuthStruct[] = {
			new MPosDataAttr("执行结果", EnumDataAttr.N, EnumDataType.HEX, 1),
			new MPosDataAttr("终端交易时间", EnumDataAttr.AN, EnumDataType.BCD, 14),
			new MPosDataAttr("随机数", EnumDataAttr.AN, EnumDataType.HEX, 8),
			new MPosDataAttr("交易相关数据", EnumDataAttr.LLLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("MAC", EnumDataAttr.AN, EnumDataType.HEX, 8) };

	/**
	 * Ends with a one-byte status field read after the LLVAR transaction data.
	 */
	private static final MPosDataAttr readECStruct[] = {
			new MPosDataAttr("终端序列号", EnumDataAttr.ANS, EnumDataType.ASC, 24),
			new MPosDataAttr("终端交易时间", EnumDataAttr.AN, EnumDataType.BCD, 14),
			new MPosDataAttr("读取记录时间", EnumDataAttr.AN, EnumDataType.BCD, 14),
			new MPosDataAttr("随机数", EnumDataAttr.AN, EnumDataType.HEX, 8),
			new MPosDataAttr("加密数据", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义显示内容密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义加密数据密文", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("自定义数据MAC", EnumDataAttr.AN, EnumDataType.HEX, 8),
			new MPosDataAttr("交易相关数据", EnumDataAttr.LLVAR, EnumDataType.HEX, 0),
			new MPosDataAttr("读卡状态码", EnumDataAttr.N, EnumDataType.HEX, 1) };

	private static final MPosDataAttr delECStruct[] = { new MPosDataAttr(
			"执行结果", EnumDataAttr.N, EnumDataType.HEX, 1) };

	/**
	 * A 2-byte HEX count followed by a 125-byte HEX field.
	 */
	private static final MPosDataAttr readOffLogStruct[] = {
			new MPosDataAttr("脱机明细记录数", EnumDataAttr.N, EnumDataType.HEX, 2),
			new MPosDataAttr("脱机明细索引位图", EnumDataAttr.N, EnumDataType.HEX, 125) };

	private static final MPosDataAttr getRandomStruct[] = { new MPosDataAttr(
			"随机数", EnumDataAttr.AN, EnumDataType.HEX, 8) };

	/**
	 * Returns one MPosData per deviceStruct entry, in table order, each labelled with the entry's
	 * comment text.
	 */
	public static ArrayList<MPosData> getDeviceInfoArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		// A new stream per call, so parsing state is never shared between responses or threads.
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : deviceStruct) {
			data = unPack(mPosDataAttr, insDevice);
			// Stops at the first field that fails and returns null, dropping the fields already
			// parsed, so callers get all fields or none.
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop as getDeviceInfoArray over the one-field time layout.
	 */
	public static ArrayList<MPosData> getTimeArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : getTimeStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the two open-reader fields.
	 */
	public static ArrayList<MPosData> getOpenReaderArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : openReaderStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the encrypted card-number layout.
	 */
	public static ArrayList<MPosData> getReadCardNoArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : readCardNoStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the plain card-number layout.
	 */
	public static ArrayList<MPosData> getReadPlainCardNoArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : readPlainCardNoStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the magnetic-card layout.
	 */
	public static ArrayList<MPosData> getReadMagCardNoArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : readCardMagNoStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Reads the status first, and its value decides which of the remaining fields are present. For
	 * "00" the PIN block, amount and MAC are read in that order. For "01" the PIN block is
	 * skipped, so the amount is read straight after the status. For any other status only the
	 * status is set. A null from any read returns null.
	 */
	public static GetPinInfo getPinInfoArray(byte[] resp) {
		GetPinInfo pinInfo = new GetPinInfo();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		MPosDataAttr attr = pinStruct[0];
		String status = unPack(attr, insDevice);
		if (status == null)
			return null;
		pinInfo.setStatus(status);

       // The PIN block is read only for "00". Reading it for other statuses would consume bytes
       // that belong to the amount.
       if(status.equals("00")){
    	    attr = pinStruct[1];
			data = unPack(attr, insDevice);
			if (data == null)
				return null;
			pinInfo.setPinBlock(data);
		   }
       // The amount and the MAC follow for both "00" and "01", and they must stay in this order.
       if(status.equals("00") ||status.equals("01")){
    	   attr = pinStruct[2];
			data = unPack(attr, insDevice);
			if (data == null)
				return null;
			pinInfo.setAmountenc(data);
		   }
       if(status.equals("00") ||status.equals("01")){
    	   attr = pinStruct[3];
			data = unPack(attr, insDevice);
			if (data == null)
				return null;
			pinInfo.setMac(data);
		   }


		return pinInfo;
	}

	/**
	 * The first byte gives the key count, and then that many RIDs are read one after another with
	 * descriptor 1. Example: a first byte of 3 gives three consecutive RID reads.
	 */
	public static UpdateCA getUpdateCaArray(byte[] resp) {
		UpdateCA updateCA = new UpdateCA();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		// read() returns the first byte as 0 to 255, or -1 when resp is empty.
		updateCA.setRidNum(insDevice.read());
		ArrayList<String> listData = new ArrayList<String>();
		for (int i = 0; i < updateCA.getRidNum(); i++) {
			MPosDataAttr attr = updateCaStruct[1];
			data = unPack(attr, insDevice);
			listData.add(data);
		}

		updateCA.setRid(listData);

		return updateCA;
	}

	/**
	 * Same scheme as getUpdateCaArray: a raw count byte, then that many reads with the LLVAR
	 * descriptor.
	 */
	public static UpdateAID getUpdateAidArray(byte[] resp) {
		UpdateAID updateAID = new UpdateAID();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		updateAID.setAidNum(insDevice.read());
		ArrayList<String> listData = new ArrayList<String>();
		for (int i = 0; i < updateAID.getAidNum(); i++) {
			MPosDataAttr attr = updateAidStruct[1];
			data = unPack(attr, insDevice);
			listData.add(data);
		}

		updateAID.setAid(listData);

		return updateAID;
	}

	/**
	 * Reads the eleven PBOC-start fields strictly in sequence, setting each on the result, and
	 * returns null at the first failed field.
	 */
	public static StartPBOC startPBOCArray(byte[] resp) {
		StartPBOC startPBOCInfo = new StartPBOC();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		MPosDataAttr attr = startPBOCStruct[0];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setResult(data);

		attr = startPBOCStruct[1];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setMxIndex(data);

		attr = startPBOCStruct[2];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setTradeTime(data);

		attr = startPBOCStruct[3];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setRandom(data);

		// This status value decides whether a PIN block follows.
		attr = startPBOCStruct[4];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setStatus(data);
		// Only for "00" is the 8-byte PIN block present; otherwise the next bytes are the LLVAR
		// encrypted data. Example: status "01" moves straight from this field to index 6.
		if(data.equals("00")){
			attr = startPBOCStruct[5];
			data = unPack(attr, insDevice);
			if (data == null)
				return null;
			startPBOCInfo.setPinBlock(data);
		}
		attr = startPBOCStruct[6];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setEncData(data);

		attr = startPBOCStruct[7];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setCustEncDisp(data);

		attr = startPBOCStruct[8];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setCustEncData(data);

		attr = startPBOCStruct[9];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setCustMac(data);

		attr = startPBOCStruct[10];
		data = unPack(attr, insDevice);
		if (data == null)
			return null;
		startPBOCInfo.setCustData(data);

		return startPBOCInfo;
	}

	/**
	 * Same loop over the authorisation layout, whose transaction data uses LLLVAR.
	 */
	public static ArrayList<MPosData> pbocAuthorArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : pbocAuthStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the ten fields of the read-EC layout.
	 */
	public static ArrayList<MPosData> readECArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : readECStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the single result field.
	 */
	public static ArrayList<MPosData> delECArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : delECStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the count and index fields.
	 */
	public static ArrayList<MPosData> readOfflineArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : readOffLogStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	/**
	 * Same loop over the single 8-byte random field.
	 */
	public static ArrayList<MPosData> getAuthRandomArray(byte[] resp) {
		ArrayList<MPosData> array = new ArrayList<MPosData>();
		ByteArrayInputStream insDevice = new ByteArrayInputStream(resp);
		String data = null;
		for (MPosDataAttr mPosDataAttr : getRandomStruct) {
			data = unPack(mPosDataAttr, insDevice);
			if (data == null)
				return null;
			array.add(new MPosData(mPosDataAttr.getComment(), data));
		}

		return array;
	}

	// Reads one field as described by its attribute; null if the data is malformed.
	private static String unPack(MPosDataAttr att, ByteArrayInputStream insDevice) {
		// The decoding and the stream advance are left to the attribute's getString. Only
		// IllegalArgumentException is turned into null; any other exception reaches the caller.
		try {
			return (att.getAttr().getString(att.getType(), att.getLen(),
					insDevice));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}
}
