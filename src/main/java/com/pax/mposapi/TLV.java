/*
 * Builds and parses BER-style tag-length-value blocks with one- or two-byte tags. The public
 * constructor computes the length bytes from the data, and getEncoder writes tag, length and value
 * in that order. decoderTLV walks a byte array, splitting it into TLV objects and using getLength
 * to read each length field. getTLVFromList then finds one of the results by tag.
 */
package com.pax.mposapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class TLV {
	private byte[] mTag = new byte[2];
	private byte[] mLength = null;
	private byte[] mData = null;
	/**
	 * A null tag leaves the initial two-byte mTag array with null length and data. Null data keeps
	 * mLength null, and getEncoder then writes a single zero length byte.
	 */
	public TLV(byte[] tag, byte[]data) {
		//TAG不能为null
		if (tag == null) {
			return;
		}
		mTag = tag;
		
		//如果Data有数据
		if (data != null) {
			mLength = getTLVLength(data); //get length
			mData = data;
		} 
		
	}
	
	/**
	 * Used by decoding so the length bytes are kept exactly as read, letting getEncoder reproduce
	 * the original encoding.
	 */
	private TLV(byte[] tag, byte[] length, byte[] data) {
		mTag = tag;
		mLength = length;
		mData = data;
	}
	
	/**
	 * 获取TLV格式长度
	 * 即长度占的字节数
	 * @param Data
	 * @return
	 */
	private byte[] getTLVLength(byte[] Data) {
		// Uses the short form below 128, otherwise 81h or 82h followed by the count in one or two
		// bytes. Examples: 100 gives 64h; 200 gives 81h C8h; 300 gives 82h 01h 2Ch. Only counts up
		// to 65535 fit in the three-byte form.
		byte[] byteLen=null;
		int nLen = Data.length;
		if(nLen<128) {
			byteLen = new byte[1];
			byteLen[0] = (byte)nLen;	
		} else if (nLen<256) {
			byteLen = new byte[2];
			byteLen[0] = (byte)0x81;//将81h赋值给扩展长度字节
			byteLen[1] = (byte)nLen;
		} else {
			byteLen = new byte[3];
			byteLen[0] = (byte)0x82;//将82h赋值给扩展长度字节
			byteLen[1] = (byte)(nLen>>8);
			byteLen[2] = (byte)nLen;
		}
		return byteLen;
	}
	
	/**
	 * Output is tag, then length, then value: tag 9Fh 02h with 6 data bytes gives 9 bytes, 9F 02
	 * 06 followed by the data. Closing a ByteArrayOutputStream does not clear it, so toByteArray
	 * still works afterwards.
	 */
	public byte[] getEncoder() {
		ByteArrayOutputStream byteoutputStream = new ByteArrayOutputStream();	
		try {
			byteoutputStream.write(mTag);
			
			//如果Data为空，则将长度0直接写入到bytearrayoutputstream中			
			if (mData == null) {
				byteoutputStream.write(0);
			} else {
				byteoutputStream.write(mLength);
				byteoutputStream.write(mData);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				byteoutputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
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
	 * 将TLV编码数据解析，并放入ArrayList中
	 * @param encoderData 需要解析的数据
	 * @return 结果为ArrayList<TLV>，解析错误返回null
	 * @throws ArrayIndexOutOfBoundsException 数组越界异常，可能数据已经被破坏或者丢弃
	 * @throws IllegalArgumentException TLV解析时不允许的错误
	 *  
	 */
	public static ArrayList<TLV> decoderTLV(byte[] encoderData) throws ArrayIndexOutOfBoundsException,IllegalArgumentException {
		ArrayList<TLV> listTLV = new ArrayList<TLV>();//decode result
		
		byte[] dataTemp = encoderData;
		byte[] tag = null;
		byte[] length = null;
		byte[] data = null;
		int[] len = null;
		//check data 
		if((dataTemp == null) ||(dataTemp.length == 0)) {
			return null;
		}
		
		// Each pass decodes the element at the front of dataTemp, then replaces dataTemp with what
		// follows it; the loop ends only when an element ends exactly at the end of the input.
		// Example: 9F 02 01 05 5A 01 07 yields tag 9F02 with value 05, then tag 5A with value 07.
		while(true) {			
			//check tag
			if ((dataTemp[0]&0x1F) == 0x1F) {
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
			
			//get len
			len = getLength(dataTemp);  //two ints,len[0] means the bytes of 'length'; len[1] means the bytes of 'value'
			
			//get length
			try {
				length = Arrays.copyOfRange(dataTemp, tag.length, tag.length + len[0]);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ArrayIndexOutOfBoundsException(e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			
			//get value
			try {
				// copyOfRange pads with zeros when the value runs past the input. It throws
				// IllegalArgumentException when getLength returned -1 for an unsupported length
				// byte.
				data = Arrays.copyOfRange(dataTemp, tag.length + len[0], tag.length + len[0] + len[1]);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ArrayIndexOutOfBoundsException(e.getMessage());				
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			
			//decode one tlv block;
			TLV tlv = new TLV(tag,length,data);
			
			listTLV.add(tlv);
			
			//更新剩余数据区
			int nTotal = tag.length + length.length + data.length;
			if ((dataTemp.length - nTotal) == 0) {
				break;
			} else { //剩余数据还包含其它TLV结构
				try {
					// If an element claimed more bytes than remained, nTotal exceeds the remaining
					// length and this copy throws ArrayIndexOutOfBoundsException.
					dataTemp = Arrays.copyOfRange(dataTemp, nTotal, dataTemp.length);
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new ArrayIndexOutOfBoundsException(e.getMessage());
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(e);
				}
			}			
		}
		return listTLV;
	}
		
	/**
	 * 根据Tag值从List<TLV>中取出对应TLV对象
	 * @param Tag 需要的TAG的值
	 * @param tlvList List<TLV>,TLV对象集合
	 * @return 查询到的TLV对象
	 */
	public static TLV getTLVFromList(byte[] Tag, ArrayList<TLV> tlvList) {
		// Checks every element, so with duplicate tags the last match is returned; returns null
		// when no tag matches. Tags are compared by content.
		TLV tlv = null;
		for (int i = 0; i < tlvList.size(); i++) {
			if (Arrays.equals(Tag, tlvList.get(i).getTag())) {
				tlv = tlvList.get(i);
			}
		}
		return tlv;
	}
	
	/**
	 * Returns {number of length bytes, value length}. Example: 82h 01h 2Ch after the tag gives {3,
	 * 300}, and 05h gives {1, 5}; 80h or anything above 83h gives a value length of -1.
	 */
	private static int[] getLength(byte[] buffer) {
		int[] nRet = new int[2];
		int noffset = 0,nLength = 0,nPart = 0,nCount = 0;
		
		if ((buffer[0]&0x1F) == 0x1F) {  //two bytes tag
			noffset = 2;
		} else {
			noffset = 1;
		}
		
		//取出长度
		nPart = 0xFF & buffer[noffset++];
		nLength = 0;
		if(nPart<0x80) {
			nCount = 0;
			nLength = nPart & 0x7F;
		} else if(nPart == 0x81) {
			nCount = 1;
		} else if(nPart == 0x82) {
			nCount = 2;
		} else if(nPart == 0x83) {
			nCount = 3;
		} else {
			nCount = 0;
			nLength = -1;
		}
		
		for (int i = 0; i < nCount; i++) {
			nLength <<= 8; 
			nPart = 0xFF & buffer[noffset++];
			nLength |= nPart;
		} 
		
		nRet[0] = nCount+1; //长度字段总共字节数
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
