/*
 * Models one MIS frame both ways. The first constructor builds a request with a random SESSIONID,
 * the second builds an answer with every field given, and the third parses received bytes.
 * getEncoder writes any of them to the wire. Parsing checks STX, the length and ETX but not the
 * LRC, which the caller must verify. The getters hand out the internal arrays themselves.
 */
package com.pax.bertlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * One MIS frame: STX, body length (2 bytes, big-endian), body, ETX, LRC (XOR of the bytes from the
 * length to ETX). The body is PATH (1 byte), SESSIONID (4 bytes), RSPCODE (2 ASCII bytes, "00"
 * approved) and CONT (BER-TLV, may be empty).
 */
public class MisInterface {
	private static final int SESSIONID_LEN = 4;
	/**
	 * Random session ids make separate requests differ. An answer whose SESSIONID does not match
	 * its request is refused (MisRequestsTest, WRONG_SESSIONID).
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private byte PATH;
	private byte[] SESSIONID = new byte[SESSIONID_LEN];
	/**
	 * "00" in ASCII, so requests always carry the approved code.
	 */
	private byte[] RSPCODE = { 0x30, 0x30 };
	/**
	 * Empty default keeps getEncoder from meeting a null CONT.
	 */
	private byte[] CONT = new byte[0];

	/** A request on the given path with a new SESSIONID. */
	public MisInterface(byte path, byte[] cont) {
		RANDOM.nextBytes(SESSIONID);
		PATH = path;
		if (cont != null)
			CONT = cont;
	}

	/** A frame with all its fields given, as an answer that echoes a request's SESSIONID. */
	public MisInterface(byte path, byte[] sessionId, byte[] rspCode, byte[] cont) {
		PATH = path;
		// Arrays are stored as given. A sessionId that is not 4 bytes still encodes, but the
		// parser, which assumes 4, would then misread the frame.
		SESSIONID = sessionId;
		RSPCODE = rspCode;
		if (cont != null)
			CONT = cont;
	}

	/** Parses a whole frame; the LRC is left to the caller. */
	public MisInterface(byte[] frame) throws IOException {
		// Fixed body part: path 1 + session 4 + rspcode 2 = 7 bytes.
		int fixed = 1 + SESSIONID_LEN + 2;
		// The shortest frame is 12 bytes: STX, two length bytes, the 7 fixed bytes, ETX and LRC.
		if (frame == null || frame.length < fixed + 5 || frame[0] != MisConstants.STX)
			throw new IOException("MIS frame too short or no STX");
		int len = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
		// len counts only the body, so the whole frame is len + 5 and ETX sits at len + 3. For
		// example, a 10-byte body gives a 15-byte frame with ETX at 13 and LRC at 14.
		if (len < fixed || len + 5 != frame.length || frame[len + 3] != MisConstants.ETX)
			throw new IOException("MIS frame length or ETX wrong");
		PATH = frame[3];
		SESSIONID = Arrays.copyOfRange(frame, 4, 4 + SESSIONID_LEN);
		// The body starts at index 3: path at 3, session 4–7, rspcode 8–9, and CONT from 10 up to
		// just before ETX.
		RSPCODE = Arrays.copyOfRange(frame, 4 + SESSIONID_LEN, fixed + 3);
		CONT = Arrays.copyOfRange(frame, fixed + 3, len + 3);
	}

	public byte[] getEncoder() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(PATH);
		body.write(SESSIONID, 0, SESSIONID.length);
		body.write(RSPCODE, 0, RSPCODE.length);
		body.write(CONT, 0, CONT.length);
		// The length field has two bytes. Above 65535 the high bits are lost, because write(int)
		// keeps only the low 8 bits.
		int len = body.size();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(MisConstants.STX);
		// Big-endian: write(int) keeps the low 8 bits, so this is the high byte and the next line
		// the low byte.
		frame.write(len >> 8);
		frame.write(len);
		frame.write(body.toByteArray(), 0, len);
		frame.write(MisConstants.ETX);
		byte[] data = frame.toByteArray();
		// The LRC XORs every byte from the high length byte through ETX, leaving out STX. It is
		// computed before being appended, so it never covers itself.
		byte lrc = 0;
		for (int n = 1; n < data.length; n++)
			lrc ^= data[n];
		frame.write(lrc);
		return frame.toByteArray();
	}

	public byte getPATH() {
		return PATH;
	}

	public byte[] getSESSIONID() {
		return SESSIONID;
	}

	public byte[] getRSPCODE() {
		return RSPCODE;
	}

	public byte[] getCONT() {
		return CONT;
	}
}
