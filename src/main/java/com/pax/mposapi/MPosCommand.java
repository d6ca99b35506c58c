/*
 * Builds and parses the byte frames exchanged with the POS device. The command-and-content
 * constructors fill every frame field: they derive both length fields, take a sequence number from
 * the persisted counter or from the caller, and compute an XOR check byte. getEncoder then writes
 * those fields between the fixed start and end markers. The byte[] constructor runs getDecoder,
 * which reads the same fields back in wire order, and the getters expose them. The request
 * constructor needs the API Context to be set, because the sequence counter lives in
 * SharedPreferences.
 */
package com.pax.mposapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 构造及解析交易指令<br>
 *
 */
public class MPosCommand {
	
	/**
	 * Log tag passed to PaxUtils.displayDebug when a received buffer is dumped.
	 */
	private final String TAG = getClass().getSimpleName();
	/**
	 * SharedPreferences file and key holding the last sequence number used, so numbering carries
	 * on across instances and app restarts.
	 */
	private static final String SHARED_PREFERENCES = "SessionID_SharedPreferences";
	private static final String SESSIONID_NAME = "sessionid";

	private final boolean DEBUG = true;
	
	// FRAME_LEN中不含CONT的固定部分长度
	private static final short FRAME_FIXEDLEN = 6;
	// PKG_LEN中命令字固定部分长度
	private static final short PKG_FIXEDLEN = 2;
	private static final short UNPACK_FIXEDLEN = 6;
	
	/**
	 * Frame fields in wire order are STX, FRAME_NO, FRAME_LEN, PKG_TYPE, PKG_SEQ, PKG_LEN,
	 * COMMAND, CONT, LRC and ETX. The preallocated array sizes decide how many bytes getDecoder
	 * reads for each field.
	 */
	private byte[] STX = { (byte) 0x55, (byte) 0xAA };
	private byte FRAME_NO = 0;
	private byte[] FRAME_LEN = new byte[2];

	private byte PKG_TYPE = 0;
	private byte PKG_SEQ = 0;
	private byte[] PKG_LEN = new byte[2];
	private byte[] COMMAND = new byte[2];
	private byte[] CONT = null;
	private byte LRC = (byte) 0xFF;
	private byte[] ETX = { (byte) 0xCC, (byte) 0x33 };

	/**
	 * 解析收到的数据包
	 * 
	 * @param buffer 数据包
	 * @throws IOException 解包错误
	 */
	public MPosCommand(byte[] buffer) throws IOException {
		getDecoder(buffer);
	}

	/**
	 * 
	 * @param command 命令
	 * @param cont 命令内容
	 * @throws IOException API Context未设置等IO错误
	 */
	public MPosCommand(byte[] command, byte[] cont) throws IOException {

		STX = new byte[] { (byte) 0x55, (byte) 0xAA };
		FRAME_NO = 0;
		// FRAME_LEN counts PKG_TYPE, PKG_SEQ, PKG_LEN and a two-byte command (6) plus the content.
		// For example, 10 content bytes give FRAME_LEN 16 and PKG_LEN 12.
		if (cont != null)
			FRAME_LEN = PaxUtils.pubShortToByte((short) (FRAME_FIXEDLEN + cont.length));
		else
			FRAME_LEN = PaxUtils.pubShortToByte((short) FRAME_FIXEDLEN);
		PKG_TYPE = MPosConstants.CommandType.REQUEST;
		
		try {
			// Each request uses up the next persisted sequence number. If the Context is unset,
			// this throws and no frame is produced.
			PKG_SEQ = (byte) getSeq();
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
		
		if (cont != null)
			PKG_LEN = PaxUtils.pubShortToByte((short) (PKG_FIXEDLEN + cont.length));
		else
			PKG_LEN = PaxUtils.pubShortToByte((short) PKG_FIXEDLEN);
		
		COMMAND = command;
		CONT = cont;

		// The check byte is the XOR of everything from FRAME_NO through CONT, so STX, LRC and ETX
		// are left out; every field must be final before this point.
		ByteArrayOutputStream onsByteArr = new ByteArrayOutputStream();
		try {
			onsByteArr.write(FRAME_NO);
			onsByteArr.write(FRAME_LEN);
			onsByteArr.write(PKG_TYPE);
			onsByteArr.write(PKG_SEQ);
			onsByteArr.write(PKG_LEN);
			onsByteArr.write(COMMAND);
			if (CONT != null)
				onsByteArr.write(CONT);
			LRC = byteLRCVerify(onsByteArr.toByteArray());
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		} finally {
			onsByteArr.close();
		}

		ETX = new byte[] { (byte) 0xCC, (byte) 0x33 };

	}

	/**
	 * 给POS的命令传命令包类型及Seq
	 * 
	 * @throws IOException
	 */
	public MPosCommand(byte type, byte seq, byte[] command, byte[] cont) throws IOException {

		STX = new byte[] { (byte) 0x55, (byte) 0xAA };
		FRAME_NO = 0;
		// A null command, as for an ACK, leaves out the command bytes that both fixed lengths count.
		short noCommand = command == null ? PKG_FIXEDLEN : 0;
		if (cont != null)
			FRAME_LEN = PaxUtils.pubShortToByte((short) (FRAME_FIXEDLEN - noCommand + cont.length));
		else
			FRAME_LEN = PaxUtils.pubShortToByte((short) (FRAME_FIXEDLEN - noCommand));
		// Type and sequence come from the caller instead of the counter, so this path needs no
		// Context and can echo a received frame's sequence.
		PKG_TYPE = type;

		PKG_SEQ = seq;
		
		if (cont != null)
			PKG_LEN = PaxUtils.pubShortToByte((short) (PKG_FIXEDLEN - noCommand + cont.length));
		else
			PKG_LEN = PaxUtils.pubShortToByte((short) (PKG_FIXEDLEN - noCommand));
		COMMAND = command;
		CONT = cont;

		ByteArrayOutputStream onsByteArr = new ByteArrayOutputStream();
		try {
			onsByteArr.write(FRAME_NO);
			onsByteArr.write(FRAME_LEN);
			onsByteArr.write(PKG_TYPE);
			onsByteArr.write(PKG_SEQ);
			onsByteArr.write(PKG_LEN);
			// With a null command only the header and any content enter the check byte, matching
			// what getEncoder writes.
			if (COMMAND != null)
				onsByteArr.write(COMMAND);
			if (CONT != null)
				onsByteArr.write(CONT);
			LRC = byteLRCVerify(onsByteArr.toByteArray());
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		} finally {
			onsByteArr.close();
		}

		ETX = new byte[] { (byte) 0xCC, (byte) 0x33 };

	}

	/**
	 * 
	 * 
	 * @param path 报文路径，正常交易：1Byte=0x2F;, 状态通知包： 1Byte=0x3F;为应答包： 1Byte=0x4F; 
	 * @param cont 请求或应答的TLV格式数据，可无
	 * @throws IOException
	 */
	public MPosCommand(byte path, byte[] cont, MPosCommand req) throws IOException {
	}
	
	/**
	 * 通用打包方式 数据包从STX开始到ETX结束
	 * 
	 * @return 打包后的数据，失败返回null
	 */
	public byte[] getEncoder() {
		// COMMAND and CONT are skipped when null, which cuts an ACK down to header, LRC and ETX.
		// Closing a ByteArrayOutputStream does not stop toByteArray from working.
		ByteArrayOutputStream onsByteEncoder = new ByteArrayOutputStream();

		try {
			onsByteEncoder.write(STX);
			onsByteEncoder.write(FRAME_NO);
			onsByteEncoder.write(FRAME_LEN);
			onsByteEncoder.write(PKG_TYPE);
			onsByteEncoder.write(PKG_SEQ);
			onsByteEncoder.write(PKG_LEN);
			if (COMMAND != null)
				onsByteEncoder.write(COMMAND);
			if (CONT != null)
				onsByteEncoder.write(CONT);
			onsByteEncoder.write(LRC);
			onsByteEncoder.write(ETX);
			onsByteEncoder.close();

			return onsByteEncoder.toByteArray();

		} catch (IOException ee) {

		}
		// Reached only when a write fails; callers get null instead of an exception.
		return null;
	}

	/**
	 * 通用解包方式 数据包从STX开始到ETX结束
	 * 
	 * @param byteBuff
	 * @throws IOException
	 */
	private void getDecoder(byte[] byteBuff) throws IOException {
		// Fields are read in wire order into the preallocated arrays, and LRC is stored as read.
		ByteArrayInputStream onsByteDecoder = new ByteArrayInputStream(byteBuff);

		PaxUtils.displayDebug(TAG, byteBuff);
		// 解析包头
		try {
			// A short buffer only partly fills an array and does not throw; only the single-byte
			// reads below detect end of data.
			onsByteDecoder.read(STX);
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
		
		int nRet;
		
		nRet = onsByteDecoder.read();
		if (nRet == -1) {
			throw new IOException("读取No错误!");
		}
		FRAME_NO = (byte) nRet;
		
		try {
			nRet = onsByteDecoder.read(FRAME_LEN);
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
		
		nRet = onsByteDecoder.read();
		if (nRet == -1) {
			throw new IOException("读取PKG type错误!");
		}
		PKG_TYPE = (byte) nRet;
		
		nRet = onsByteDecoder.read();
		if (nRet == -1) {
			throw new IOException("读取PKG seq错误!");
		}
		PKG_SEQ = (byte) nRet;
		
		try {
			nRet = onsByteDecoder.read(PKG_LEN);
		} catch (IOException e) {
			throw new IOException(e.getMessage());
		}
		
		// PKG_LEN 0, as in an ACK, means no command or content follows, so COMMAND keeps its
		// initial two zero bytes and CONT stays null.
		int cmdLen = PaxUtils.pubByteArrayToShort(PKG_LEN);
		
		if (cmdLen != 0) {
			try {
				nRet = onsByteDecoder.read(COMMAND);
			} catch (IOException e) {
				throw new IOException(e.getMessage());
			}
			
			// Content takes what PKG_LEN leaves after the two command bytes: PKG_LEN 12 gives a
			// 10-byte CONT, while PKG_LEN 2 leaves CONT null.
			nRet = PaxUtils.pubByteArrayToShort(PKG_LEN)-COMMAND.length;
			if (nRet>0) {
				CONT = new byte[nRet];
				try {
					nRet = onsByteDecoder.read(CONT);
				} catch (IOException e) {
					throw new IOException(e.getMessage());
				}
			}
			
		}

		nRet = onsByteDecoder.read();
		if (nRet == -1) {
			throw new IOException("读取LRC错误!");
		}
		LRC = (byte) nRet;
		
		try {
			onsByteDecoder.read(ETX);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		
	}

	/**
	 * 获取本次发送的包序号<br>
	 * 1 - 255循环
	 */
	private synchronized byte getSeq() throws IOException {

		// The counter is persisted through the API's Context, so without one no sequence can be
		// produced.
		if (MPosApi.getInstance().mContext==null) {
			throw new IOException("API Context未设置!");
		}
		SharedPreferences sessionstore = MPosApi.getInstance().mContext
				.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

		int session = sessionstore.getInt(SESSIONID_NAME, 0);

		// A stored 0 (first use) yields 1, and 255 wraps to 1, so sequences run from 1 to 255 and
		// are never 0.
		if (session >= 255) {
			session = 1;
		} else {
			session += 1;
		}

		SharedPreferences.Editor editor = sessionstore.edit();

		editor.putInt(SESSIONID_NAME, session);
		// commit writes synchronously, so the new value is saved before the frame uses it.
		editor.commit();
		
		return (byte) (session & 0x0FF);
	}

	/**
	 * 计算LRC<br>
	 * 
	 * @param byteDataArray 计算数据
	 * @return 异或校验结果
	 */
	private byte byteLRCVerify(byte[] byteDataArray) {

		// Starts from the first byte, so the input must be non-empty; both callers pass at least
		// the header bytes. For example, bytes 0x01 and 0x03 give 0x02.
		byte byteChk = byteDataArray[0];

		for (int n = 1; n < byteDataArray.length; n++) {
			byteChk = (byte) (byteChk ^ byteDataArray[n]);
		}

		return byteChk;
	}

	/**
	 * 获取解包完成后的STX
	 * 
	 * @return 字节数组
	 */
	public byte[] getSTX() {
		return STX;
	}
	
	/**
	 * 获取解包完成后的CONT
	 * 
	 * @return 字节数组
	 */
	public byte[] getCONT() {
		// Getters hand out the internal arrays themselves, so changing a returned array changes
		// this frame.
		return CONT;
	}

	/**
	 * 获取解包完成后的ETX
	 * 
	 * @return 字节数组
	 */
	public byte[] getETX() {
		return ETX;
	}

	/**
	 * 获取解包完成后的LRC
	 * 
	 * @return byte
	 */
	public byte getLRC() {
		return LRC;
	}

	/**
	 * 获取解包完成后的指令
	 * 
	 * @return 字节数组
	 */
	public byte[] getCommand() {
		return COMMAND;
	}
	
	/**
	 * 获取解包完成后的包序号
	 * 
	 * @return 字节
	 */
	public byte getPkgSeq() {
		return PKG_SEQ;
	}
	
	/**
	 * 获取解包完成后的包类型
	 * 
	 * @return 字节
	 */
	public byte getPkgType() {
		return PKG_TYPE;
	}

}
