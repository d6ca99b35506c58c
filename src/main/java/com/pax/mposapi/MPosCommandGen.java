/*
 * Static factories that wrap each device command code from EnumCommand in a request MPosCommand,
 * packing any arguments into its content bytes. Every factory catches the IOException from
 * construction, prints it and returns null, so callers must check for null, for example when the
 * API Context is unset. Multi-field payloads such as TMK, CA, AID and display are laid out in a
 * stream or a fixed array before construction. genACK instead builds an ACK that echoes a received
 * sequence number. writeTLV and getTLV share one static buffer and must be called in that order.
 */
package com.pax.mposapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 命令生成器<br>
 * 
 *
 */
public class MPosCommandGen {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Shared static buffer for writeTLV and getTLV. It is created on first write and is common to
	 * every caller and thread.
	 */
	private static ByteArrayOutputStream mByteOutputStream = null;

	/**
	 * 获取版本号(信息)
	 */
	public static MPosCommand genGetVersion() {
		MPosCommand cmd = null;
		try {
			// No content, so the frame carries only the command, with FRAME_LEN 6 and PKG_LEN 2.
			cmd = new MPosCommand(EnumCommand.GetDeviceInfo.getCmd(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}
	
	/**
	 * 产生设备reset指令
	 * 
	 * @return MPosCommand
	 */
	public static MPosCommand genReset() {
		MPosCommand cmd =null;
		try {
			cmd =  new MPosCommand(EnumCommand.Reset.getCmd(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return cmd;
	}
	
	/**
	 * 获取终端时间
	 */
	public static MPosCommand genGetTime() {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.GetTime.getCmd(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return cmd;
	}
	
	/**
	 * 设置终端时间
	 */
	public static MPosCommand genSetTime(byte[] time) {
		MPosCommand cmd = null;
		try {
			// The time bytes go into the frame unchanged; a null time yields a command-only frame.
			cmd = new MPosCommand(EnumCommand.SetTime.getCmd(), time);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return cmd;
	}

	/**
	 * 生成传输RSA公钥指令
	 */
	public static MPosCommand genSetRSAKey(byte[] rsaPubKey) {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.SetRASPublicKey.getCmd(), rsaPubKey);
		} catch (IOException e) {
			
			e.printStackTrace();
		}

		return cmd;
	}

	/**
	 * 生成获取RSA随机密钥指令
	 */
	public static MPosCommand genRandomKey() {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.GetRASRandomKey.getCmd(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return cmd;
	}

	/**
	 * 生成传输TMK主密钥指令
	 * 
	 * @param tmkIndex 主密钥索引
	 * @param tmkwkey 主密钥数据
	 */
	public static MPosCommand genSetTMK(byte tmkIndex, byte[] tmkwkey) {
		MPosCommand cmd = null;
		ByteArrayOutputStream ons = new ByteArrayOutputStream();
		try {
			// Content is one index byte followed by the key bytes; tmkwkey must be non-null,
			// because write(byte[]) dereferences it.
			ons.write(tmkIndex);
			ons.write(tmkwkey);
		} catch (IOException e) {
			
			e.printStackTrace();
			// Returning null here matches the construction failure below, so callers see one
			// failure value.
			return null;
		}
		try {
			cmd = new MPosCommand(EnumCommand.SetMK.getCmd(), ons.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return cmd;
	}

	/**
	 * 生成更新CA公钥的指令
	 * 
	 * @param caIndex 操作类型 
	 * @param caPublicKeyInfo CA公钥信息
	 */
	public static MPosCommand genUpdateCA(byte caIndex, byte[] caPublicKeyInfo) {
		MPosCommand cmd = null;
		ByteArrayOutputStream ons = new ByteArrayOutputStream();
		try {

			// Same layout as the TMK command: one index byte, then caPublicKeyInfo, which must be
			// non-null.
			ons.write(caIndex);
			ons.write(caPublicKeyInfo);
		} catch (IOException e) {
			
			e.printStackTrace();
			return null;
		}
		try {
			cmd = new MPosCommand(EnumCommand.UpdateCA.getCmd(), ons.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * 生成更新AID的指令
	 * 
	 * @param aidIndex 操作类型
	 * @param aidInfo AID信息，可为null
	 */
	public static MPosCommand genUpdateAID(byte aidIndex, byte[] aidInfo) {
		MPosCommand cmd = null;
		ByteArrayOutputStream ons = new ByteArrayOutputStream();
		try {
			ons.write(aidIndex);
			// Unlike the CA form, aidInfo may be null, which leaves content of just the index
			// byte.
			if (aidInfo != null)
				ons.write(aidInfo);
		} catch (IOException e) {
			
			e.printStackTrace();
			return null;
		}
		try {
			cmd = new MPosCommand(EnumCommand.UpdateAID.getCmd(), ons.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * 生成启动PBOC的指令
	 */
	public static MPosCommand genStartPBOC(byte[] PBOCTlv) {
		MPosCommand cmd = null;
		ByteArrayOutputStream ons = new ByteArrayOutputStream();
		try {
			// The content ends up byte-for-byte equal to PBOCTlv; the stream only copies it.
			ons.write(PBOCTlv);
		} catch (IOException e) {
			
			e.printStackTrace();
			return null;
		}
		try {
			cmd = new MPosCommand(EnumCommand.StartPBOC.getCmd(), ons.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * 生成启动PBOC授权的指令
	 */
	public static MPosCommand genStartPBOCAuthor(byte[] PBOCTlv) {
		MPosCommand cmd = null;
		ByteArrayOutputStream ons = new ByteArrayOutputStream();
		try {
			ons.write(PBOCTlv);
		} catch (IOException e) {
			
			e.printStackTrace();
			return null;
		}
		try {
			cmd = new MPosCommand(EnumCommand.StartPBOCAuthor.getCmd(), ons.toByteArray());
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * 生成读取电子现金日志的指令
	 */
	public static MPosCommand genReadECLog(byte[] readECData) {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.ReadECLog.getCmd(), readECData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * 生成删除电子现金日志的指令
	 */
	public static MPosCommand genDelECLog(byte[] delECData) {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.DelECLog.getCmd(), delECData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		return cmd;
	}

	/**
	 * 生成读取脱机消费记录
	 */
	public static MPosCommand genReadOfflineLog() {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.ReadOfflineLog.getCmd(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * 生成结束PBOC的指令
	 */
	public static MPosCommand genEndPBOC(byte[] eventId) {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.EndPBOC.getCmd(), eventId);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return cmd;
	}

	/**
	 * 生成获取随机数的指令
	 */
	public static MPosCommand genGetAuthorRandom() {
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.GetAuthorRandom.getCmd(), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}
	
	public static MPosCommand genSetOfflineMode(byte[] status){
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.SetOfflineMode.getCmd(), status);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}
	
	public static MPosCommand genSetTDK(byte[] tdkTlv){
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.SetTDK.getCmd(), tdkTlv);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmd;
	}

	/**
	 * 生成显示三行文字的指令，每行为偏移、长度及内容，最后为超时
	 */
	public static MPosCommand genDisplay(byte firstLineOffset, byte firstLineLen, String firstLineData,
			byte secondLineOffset, byte secondLineLen, String secondLineData,
			byte thirdLineOffset, byte thirdLineLen, String thirdLineData,
			byte timeout){
		
		// The whole 61-byte block is sent, so PKG_LEN is 63 whatever the text, and unused bytes
		// stay zero. The three lengths plus seven offset, length and timeout bytes must fit inside
		// it.
		byte[] cutBlock = new byte[61];
		cutBlock[0] = firstLineOffset;
		cutBlock[1] = firstLineLen;
		if (firstLineLen != 0)
			System.arraycopy(firstLineData.getBytes(), 0, cutBlock, 2, firstLineLen);
		
		// Each field's index shifts by the lengths before it: with lengths 3, 0 and 2, the second
		// offset sits at 5, the third at 7 and the timeout at 11.
		cutBlock[firstLineLen+2] = secondLineOffset;
		cutBlock[firstLineLen+3] = secondLineLen;
		if (secondLineLen != 0)
			System.arraycopy(secondLineData.getBytes(), 0, cutBlock, 4+firstLineLen, secondLineLen);
		
		cutBlock[firstLineLen+secondLineLen+4] = thirdLineOffset;
		cutBlock[firstLineLen+secondLineLen+5] = thirdLineLen;
		if (thirdLineLen != 0)
			System.arraycopy(thirdLineData.getBytes(), 0, cutBlock, 6+firstLineLen+secondLineLen, thirdLineLen);
		
		cutBlock[firstLineLen+secondLineLen+thirdLineLen+6] = timeout;
		
		MPosCommand cmd = null;
		try {
			cmd = new MPosCommand(EnumCommand.Display.getCmd(), cutBlock);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return cmd;
	}
	
	/**
	 * 生成ACK指令
	 * 
	 * @param pkgSeq 应答的包序号
	 */
	public static MPosCommand genACK(byte pkgSeq) {
		// Uses the type-and-sequence constructor, so no sequence number is used up and no Context
		// is needed.
		MPosCommand ack = null;
		try {
			// An ACK carries the caller's sequence number and no command or content, so FRAME_LEN
			// is 4 and PKG_LEN 0.
			ack = new MPosCommand(MPosConstants.CommandType.ACK, pkgSeq, null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ack;
	}

	/**
	 * 写入
	 * 
	 * @param buffer
	 */
	private static boolean writeTLV(byte[] buffer) {

		// A null buffer counts as success and creates nothing.
		if (buffer == null)
			return true;

		if (mByteOutputStream == null)
			mByteOutputStream = new ByteArrayOutputStream();

		try {
			mByteOutputStream.write(buffer);
		} catch (IOException e1) {
			
			e1.printStackTrace();
			try {
				mByteOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On failure the stream is closed and false is returned. Closing a
			// ByteArrayOutputStream has no effect, so later writes still append.
			return false;
		}

		return true;
	}

	/**
	 * 取出已写入的内容并清空
	 */
	private static byte[] getTLV() {
		// Needs an earlier writeTLV call, or the shared stream is null; reset empties it so the
		// next round starts from nothing.
		byte[] byteTLV = mByteOutputStream.toByteArray();
		try {
			mByteOutputStream.reset();
			mByteOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return byteTLV;
	}

}
