/*
 * Constants shared by three classes. MisComm uses them to build requests, MisInterface to frame
 * and parse them, and MisTLVValueConvert to name answer values. PATH picks the request kind; TAG
 * lists the two-byte tags, with FF01–FF09 for answers and FF21–FF27 for requests.
 */
package com.pax.bertlv;

/**
 * MIS frame constants. A frame is STX, the body length (2 bytes, big-endian), the body, ETX and an
 * LRC byte; the body is PATH, SESSIONID, RSPCODE and CONT (BER-TLV).
 */
public class MisConstants {
	/**
	 * MisInterface(byte[]) rejects a frame that does not start with STX or whose ETX is not at
	 * length + 3.
	 */
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;

	/** Request paths; the terminal answers on the same path with its high bit set (0x81 ...). */
	public static class PATH {
		public static final byte KEY = 0x01;
		public static final byte TRANS = 0x02;
		public static final byte MAC = 0x04;
		public static final byte EMV = 0x05;
	}

	/** Two-byte tags (the low five bits of the first byte are all set). */
	public static class TAG {
		// answer values, named in MisTLVValueConvert's table
		public static final byte[] CardNo = { (byte) 0xFF, 0x01 };
		public static final byte[] SW_DATA1_TAG = { (byte) 0xFF, 0x02 };
		public static final byte[] SW_DATA2_TAG = { (byte) 0xFF, 0x03 };
		public static final byte[] PIN_TAG = { (byte) 0xFF, 0x04 };
		public static final byte[] EXPRIY_TAG = { (byte) 0xFF, 0x05 };
		public static final byte[] CARD_SEQ_TAG = { (byte) 0xFF, 0x06 };
		public static final byte[] NAME_TAG = { (byte) 0xFF, 0x07 };
		public static final byte[] FIELD55_TAG = { (byte) 0xFF, 0x08 };
		public static final byte[] MACKEY_DATA = { (byte) 0xFF, 0x09 };
		// request values, written by MisComm
		public static final byte[] MAINKEY_TAG = { (byte) 0xFF, 0x21 };
		public static final byte[] PINKEY_TAG = { (byte) 0xFF, 0x22 };
		public static final byte[] MACKEY_TAG = { (byte) 0xFF, 0x23 };
		/**
		 * MAC_SRC_TAG carries getMac's data; the three AUTH/SCRIPT tags carry emvSecAuth's
		 * arguments in their call order.
		 */
		public static final byte[] MAC_SRC_TAG = { (byte) 0xFF, 0x24 };
		public static final byte[] AUTH_NO_TAG = { (byte) 0xFF, 0x25 };
		public static final byte[] SCRIPT_TAG = { (byte) 0xFF, 0x26 };
		public static final byte[] AUTH_DATA_TAG = { (byte) 0xFF, 0x27 };
	}
}
