/*
 * Factory methods for the MIS requests that MPosApi sends on the openDevice link. Each one picks a
 * request kind from MisConstants.PATH and packs its arguments through tlv as consecutive BER-TLV
 * items tagged from MisConstants.TAG. The MisInterface constructor then adds a fresh random
 * SESSIONID, and the caller's getEncoder produces the framed bytes.
 */
package com.pax.bertlv;

import java.io.ByteArrayOutputStream;

/**
 * Builds the MIS requests of MPosApi, each carrying its input as BER-TLV.
 */
public class MisComm {

	/** 下载主密钥 */
	public static MisInterface getDownLoadMainKeyArray(byte[] mainKey) {
		return new MisInterface(MisConstants.PATH.KEY, tlv(MisConstants.TAG.MAINKEY_TAG, mainKey));
	}

	/** 下载工作密钥 */
	public static MisInterface getDownLoadWorkingKeyArray(byte[] pinKey, byte[] macKey) {
		return new MisInterface(MisConstants.PATH.KEY, tlv(MisConstants.TAG.PINKEY_TAG, pinKey,
				MisConstants.TAG.MACKEY_TAG, macKey));
	}

	/** 消费、撤销: the terminal reads the card and asks for the PIN */
	public static MisInterface getConsumeArray() {
		// A null CONT leaves MisInterface's empty default, so the frame body ends after RSPCODE.
		return new MisInterface(MisConstants.PATH.TRANS, null);
	}

	/** 获取MAC */
	public static MisInterface getMac(byte[] data) {
		return new MisInterface(MisConstants.PATH.MAC, tlv(MisConstants.TAG.MAC_SRC_TAG, data));
	}

	/** EMV 二次验证 */
	public static MisInterface getEmvSecAuth(byte[] authNo, byte[] script, byte[] authData) {
		return new MisInterface(MisConstants.PATH.EMV, tlv(MisConstants.TAG.AUTH_NO_TAG, authNo,
				MisConstants.TAG.SCRIPT_TAG, script, MisConstants.TAG.AUTH_DATA_TAG, authData));
	}

	/** Encodes tag, value pairs one after another. */
	private static byte[] tlv(byte[]... tagsAndValues) {
		// Arguments alternate tag, value. An odd count throws ArrayIndexOutOfBoundsException at i
		// + 1. For example, getMac(data) gives one item: FF 24, the length, then data.
		ByteArrayOutputStream ons = new ByteArrayOutputStream();
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			byte[] one = new MisTLV(tagsAndValues[i], tagsAndValues[i + 1]).getEncoder();
			// The three-argument write does not declare IOException, unlike write(byte[]).
			ons.write(one, 0, one.length);
		}
		return ons.toByteArray();
	}
}
