/*
 * Encodes and decodes BER-style tag-length-value records. The public constructor takes a tag and
 * value and derives the length bytes from the value size, and getEncoder joins tag, length and
 * value. decoderTLV walks a byte buffer record by record. For each record it picks a one- or
 * two-byte tag from the low five bits of the first byte and asks getLength for the size of the
 * length field and of the value. It then cuts the record off the front of the buffer.
 * getTLVFromList finds a decoded record by tag.
 */
package com.pax.mposapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * TLV 对象
 */
public class MisTLV {

	/**
	 * Zero-filled two-byte default that survives when the constructor gets a null tag.
	 */
	private byte[] mTag = new byte[2];
	private byte[] mLength = null;
	private byte[] mData = null;

	/**
	 * A null tag returns early with the default tag and no length or data. A null data keeps the
	 * tag only, so getEncoder then writes a single zero length byte.
	 */
	public MisTLV(byte[] tag, byte[] data) {
		if (tag == null) {
			return;
		}
		mTag = tag;

		if (data != null) {
			mLength = getTLVLength(data);
			mData = data;
		}
	}

	/**
	 * Used by decoderTLV so the length bytes are kept exactly as read instead of being derived
	 * again.
	 */
	private MisTLV(byte[] tag, byte[] length, byte[] data) {
		mTag = tag;
		mLength = length;
		mData = data;
	}

	/**
	 * Short form below 128, 0x81 plus one byte below 256, otherwise 0x82 plus two big-endian
	 * bytes. For example 100 gives 64, 200 gives 81 C8, and 300 gives 82 01 2C.
	 */
	private byte[] getTLVLength(byte[] data) {
		byte[] byteLen = null;
		// 取 length
		int nLen = data.length;
		if (nLen < 128) {
			// len 长度唯一
			byteLen = new byte[1];
			byteLen[0] = (byte) nLen;
		} else if (nLen < 256) {
			// len 长度是1+1
			byteLen = new byte[2];
			byteLen[0] = (byte) 0x81;
			byteLen[1] = (byte) nLen;
		} else {
			// len 长度是2+1
			byteLen = new byte[3];
			byteLen[0] = (byte) 0x82;
			byteLen[1] = (byte) (nLen >> 8);
			byteLen[2] = (byte) nLen;
		}
		return byteLen;
	}

	/**
	 * Output is tag, length, then value. For example tag 9F 02 with six value bytes gives 9F 02 06
	 * followed by the six bytes. Returns null if a write or the close throws.
	 */
	public byte[] getEncoder() {
		ByteArrayOutputStream byteoutputStream = new ByteArrayOutputStream();
		try {

			byteoutputStream.write(mTag);

			if (mData == null) {
				// 无数据时长度为0
				byteoutputStream.write(0);
			} else {
				// 长度 + 数据
				byteoutputStream.write(mLength);
				byteoutputStream.write(mData);
			}
		} catch (IOException e1) {

			e1.printStackTrace();

			try {
				byteoutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		try {
			byteoutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return byteoutputStream.toByteArray();
	}

	/**
	 * 将数据解码为TLV列表
	 * 
	 * @param encoderData
	 * @return TLV列表，输入为空时返回null
	 */
	public static ArrayList<MisTLV> decoderTLV(byte[] encoderData)
			throws ArrayIndexOutOfBoundsException, IllegalArgumentException {
		ArrayList<MisTLV> listTLV = new ArrayList<MisTLV>();
		byte[] tag = null;
		byte[] length = null;
		byte[] data = null;
		byte[] dataTemp = encoderData;
		// 输入数据为空
		if (dataTemp == null || dataTemp.length == 0) {
			return null;
		}
		// 循环解析tag、length、data
		while (true) {
			// All five low bits set means a two-byte tag: 0x9F starts a two-byte tag, 0x5A a
			// one-byte tag.
			if ((dataTemp[0] & 0x1F) == 0x1F) {
				// 两字节tag
				try {

					tag = Arrays.copyOfRange(dataTemp, 0, 2);
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new ArrayIndexOutOfBoundsException(e.getMessage());
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(e.getMessage());
				}
			} else {

				try {
					tag = Arrays.copyOfRange(dataTemp, 0, 1);
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new ArrayIndexOutOfBoundsException(e.getMessage());
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(e.getMessage());
				}
			}
			// 根据tag取length
			int len[] = getLength(dataTemp);
			// 取length

			try {
				length = Arrays.copyOfRange(dataTemp, tag.length, tag.length
						+ len[0]);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ArrayIndexOutOfBoundsException(e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e.getMessage());
			}

			// 取value
			try {
				data = Arrays.copyOfRange(dataTemp, tag.length + len[0], tag.length
						+ len[0] + len[1]);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ArrayIndexOutOfBoundsException(e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e.getMessage());
			}

			// 生成MisTLV
			MisTLV mistlv = new MisTLV(tag, length, data);

			listTLV.add(mistlv);

			// 本TLV总长度
			int nTotal = tag.length + length.length + data.length;

			// 是否取完
			if (dataTemp.length - nTotal == 0) {
				break;
			}

			try {
				// The unread bytes become the new buffer, so each pass parses from index 0 again.
				dataTemp = Arrays.copyOfRange(dataTemp, nTotal, dataTemp.length);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ArrayIndexOutOfBoundsException(e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e);
			}

		}

		return listTLV;
	}

	/**
	 * 从list中取出指定tag的TLV，有多个时取最后一个
	 * 
	 * @param tag
	 * @param tlvList
	 * @return 指定tag的TLV，没有时返回null
	 */
	public static MisTLV getTLVFromList(byte[] tag, ArrayList<MisTLV> tlvList) {
		// Scans the whole list, so a later record with the same tag replaces an earlier match.
		MisTLV misTLV = null;
		for (int i = 0; i < tlvList.size(); i++) {
			if (Arrays.equals(tag, tlvList.get(i).getTag())) {
				misTLV = tlvList.get(i);
			}
		}
		return misTLV;
	}

	/**
	 * Returns {bytes in the length field, value length}. 0x81, 0x82 and 0x83 are followed by one,
	 * two or three big-endian bytes, so 82 01 2C gives {3, 300}. Any other first byte of 0x80 or
	 * more gives {1, -1}, and the value copy in decoderTLV then throws IllegalArgumentException.
	 */
	private static int[] getLength(byte[] buffer) {
		int[] nRet = new int[2];
		int nPart = 0;
		int noffset = 0;
		int nLength = 0;
		int nCount = 0; // 取length的长
		int n = 0;

		if ((buffer[0] & 0x1F) == 0x1F) {
			// 两字节tag
			noffset = 2;
		} else {
			noffset = 1;
		}

		nPart = buffer[noffset++] & 0xFF;
		if (nPart < 0x80) {
			nLength = nPart & 0x7F;
			nCount = 0;
		} else if (nPart == 0x81) {
			nCount = 1;
		} else if (nPart == 0x82) {
			nCount = 2;
		} else if (nPart == 0x83) {
			nCount = 3;
		} else {
			nCount = 0;
			nLength = 0xFFFFFFFF;
		}
		for (n = 0; n < nCount; n++) {
			// Each extra length byte is shifted in below the earlier ones, so 01 2C becomes
			// 0x012C.
			nLength <<= 8;
			nPart = buffer[noffset++] & 0xFF;
			nLength |= nPart;
		}

		// nRet[0]: length字段字节数, nRet[1]: 数据长度
		nRet[0] = nCount + 1;
		nRet[1] = nLength;
		return nRet;
	}

	public byte[] getTag() {
		return mTag;
	}

	/**
	 * Null for an object built with null data.
	 */
	public byte[] getLength() {
		return mLength;
	}

	public byte[] getData() {
		return mData;
	}

}
