/*
 * Builds and parses BER-style TLV records: a tag of one or two bytes, a length in short or
 * 0x81/0x82 long form, then the value bytes. The public constructor computes the length bytes from
 * the value, and getEncoder concatenates tag, length and value. decoderTLV walks a byte buffer
 * record by record, using getLength to size each one, and keeps the raw tag, length and value
 * slices. getTLVFromList then finds a parsed record by its tag bytes.
 */
package com.pax.bertlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MisTLV {
	private byte[] mTag;
	private byte[] mLength;
	private byte[] mData;

	/**
	 * A null Tag leaves a two-byte all-zero tag and no value; a null Data keeps the tag but leaves
	 * mLength null, and getEncoder then writes a single zero length byte.
	 */
	public MisTLV(byte[] Tag, byte[] Data) {
		mTag = new byte[2];
		mLength = null;
		mData = null;
		if (Tag == null)
			return;
		this.mTag = Tag;
		if (Data != null) {
			this.mLength = getTLVLength(Data);
			this.mData = Data;
		}
	}

	/**
	 * Used only by decoderTLV, which passes the exact length bytes found in the input rather than
	 * recomputing them.
	 */
	private MisTLV(byte[] Tag, byte[] Length, byte[] Data) {
		this.mTag = Tag;
		this.mLength = Length;
		this.mData = Data;
	}

	/**
	 * Picks the shortest form: below 128 one byte; below 256 0x81 and one byte; otherwise 0x82 and
	 * two big-endian bytes. For example, 300 values give 82 01 2C.
	 */
	private byte[] getTLVLength(byte[] Data) {
		byte[] byteLen = null;
		int nLen = Data.length;
		if (nLen < 128) {
			byteLen = new byte[1];
			byteLen[0] = (byte) nLen;
		} else if (nLen < 256) {
			byteLen = new byte[2];
			byteLen[0] = (byte) 0x81;
			byteLen[1] = (byte) nLen;
		} else {
			// two length bytes follow 0x82, so nLen is expected to fit in 0xFFFF
			byteLen = new byte[3];
			byteLen[0] = (byte) 0x82;
			byteLen[1] = (byte) (nLen >> 8);
			byteLen[2] = (byte) nLen;
		}
		return byteLen;
	}

	/**
	 * Returns the tag, then the length bytes, then the value; with no value it returns the tag
	 * followed by 00. Returns null if a write or close throws.
	 */
	public byte[] getEncoder() {
		ByteArrayOutputStream byteoutputStream = new ByteArrayOutputStream();
		try {
			byteoutputStream.write(this.mTag);
			if (this.mData == null) {
				byteoutputStream.write(0);
			} else {
				byteoutputStream.write(this.mLength);
				byteoutputStream.write(this.mData);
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
	 * Returns null for null or empty input, otherwise one entry per record in input order. A
	 * record that runs past the end raises one of the declared exceptions, which propagates to the
	 * caller.
	 */
	public static ArrayList<MisTLV> decoderTLV(byte[] encoderData)
			throws ArrayIndexOutOfBoundsException, IllegalArgumentException {
		MisTLV mistlv = null;
		ArrayList<MisTLV> listTLV = new ArrayList<MisTLV>();
		int[] len;
		byte[] dataTemp = encoderData;
		byte[] tag = null;
		int nTotal;
		if (dataTemp == null || dataTemp.length == 0) {
			return null;
		}
		while (true) {
			// A tag whose first byte has all five low bits set takes two bytes, so 9F 26 is one
			// tag; the same rule is used again inside getLength.
			if ((dataTemp[0] & 0x1F) == 0x1F) {
				try {
                    tag = Arrays.copyOfRange(dataTemp, 0, 2);
                } catch (ArrayIndexOutOfBoundsException exceptions) {
                    throw new ArrayIndexOutOfBoundsException(exceptions.getMessage());
                } catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(e.getMessage());
				}
			} else {
				try {
                    tag = Arrays.copyOfRange(dataTemp, 0, 1);
                } catch (ArrayIndexOutOfBoundsException exceptions) {
                    throw new ArrayIndexOutOfBoundsException(exceptions.getMessage());
                } catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(e.getMessage());
				}
			}
			// len[0] is the count of length bytes including the first, and len[1] is the value
			// length.
			len = getLength(dataTemp);
			byte[] length = null;
			byte[] data = null;

			try {
                length = Arrays.copyOfRange(dataTemp, tag.length, tag.length + len[0]);
            } catch (ArrayIndexOutOfBoundsException exceptions) {
                throw new ArrayIndexOutOfBoundsException(exceptions.getMessage());
            } catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			try {
                data = Arrays.copyOfRange(dataTemp, tag.length + len[0],
                        tag.length + len[0] + len[1]);
            } catch (ArrayIndexOutOfBoundsException exceptions) {
                throw new ArrayIndexOutOfBoundsException(exceptions.getMessage());
            } catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e.getMessage());
			}

			mistlv = new MisTLV(tag, length, data);
			listTLV.add(mistlv);
			// The next record starts right after this one; the loop ends only when the consumed
			// bytes exactly match what remains.
			nTotal = tag.length + length.length + data.length;
			if (dataTemp.length - nTotal == 0)
				break;
			try {
                dataTemp = Arrays.copyOfRange(dataTemp, nTotal, dataTemp.length);
            } catch (ArrayIndexOutOfBoundsException exceptions) {
                throw new ArrayIndexOutOfBoundsException(exceptions.getMessage());
            } catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return listTLV;
	}

	/**
	 * Compares tag contents, and keeps scanning after a hit, so with duplicate tags the last match
	 * is returned; null if none matches.
	 */
	public static MisTLV getTLVFromList(byte[] Tag, ArrayList<MisTLV> tlvList) {
		MisTLV misTLV = null;
		for (int i = 0; i < tlvList.size(); i++) {
			if (Arrays.equals(Tag, tlvList.get(i).getTag()))
				misTLV = tlvList.get(i);
		}
		return misTLV;
	}

	/**
	 * Reads the length byte just after the tag. Below 0x80 it is the length itself; 0x81 to 0x83
	 * announce one to three big-endian bytes. With tag 9F 26 followed by 81 C8, the result is {2,
	 * 200}.
	 */
	private static int[] getLength(byte[] buffer) {
		int nCount = 0;
		int nLength = 0;
		int[] nRet = new int[2];
		int noffset = 0;
		int nPart;

		if ((buffer[0] & 0x1f) == 0x1f) {
			noffset = 2;
		} else {
			noffset = 1;
		}

		nPart = 0xFF & buffer[noffset++];
		if (nPart < 0x80)
			nLength = 0x7F & nPart;
		else if (nPart == 0x81)
			nCount = 1;
		else if (nPart == 0x82)
			nCount = 2;
		else if (nPart == 0x83)
			nCount = 3;
		else {
			// Any other first length byte yields {1, -1}; the value copy in decoderTLV then gets a
			// range whose end is before its start.
			nCount = nLength = 0;
			nLength = -1;
		}
		for (int n = 0; n < nCount; ++n) {
			nLength <<= 8;
			nPart = 0xFF & buffer[noffset++];
			nLength |= nPart;
		}
		nRet[0] = nCount + 1;
		nRet[1] = nLength;
		return nRet;
	}

	public byte[] getTag() {
		return mTag;
	}

	public byte[] getLength() {
		return mLength;
	}

	public byte[] getData() {
		return mData;
	}
}
