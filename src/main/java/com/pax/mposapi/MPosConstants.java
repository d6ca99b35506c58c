/*
 * CommandType values fill MPosCommand's PKG_TYPE byte for request, response, ACK and NAK;
 * CommandPath holds path codes for normal, notification and response messages.
 */
package com.pax.mposapi;

/**
 * <p>
 * 用户指令常量
 * 
 */
class MPosConstants {
	
	public static class CommandType {
		public static final byte REQUEST = 0x51;
		public static final byte REPONSE = 0x41;
		public static final byte ACK = 0x58;
		public static final byte NAK = 0x59;
	}
	
	public static class CommandPath {
		public static final byte REQUEST = 0x2F;
		public static final byte NOTIFY = 0x3F;
		public static final byte REPONSE = 0x4F;
	}

}
