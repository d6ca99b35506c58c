/*
 * Tests the library's pieces directly: BER-TLV in both packages, MIS value naming, 55 AA frame
 * building, code-to-text lookups, PaxUtils conversions, field reading by form and type, and two
 * answer parsers. The expected values are worked from the encodings, so a change in a length rule
 * or an offset shows up here first.
 */
package com.pax.mposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pax.bertlv.MisConstants;
import com.pax.bertlv.MisTLVValueConvert;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The library calls, and the field rules the answers rest on. */
public class LibraryTest extends TerminalHost {

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void berTlvCarriesOneAndTwoByteTagsAndLongLengths() {
		// Lengths above 127 use the long form. 200 becomes 81 C8 (one length byte follows), and
		// 300 becomes 82 01 2C (two length bytes). The tag 9F 26 takes two bytes because the low
		// five bits of 0x9F are set.
		byte[] two = new com.pax.bertlv.MisTLV(new byte[] { (byte) 0x9F, 0x26 }, new byte[200]).getEncoder();
		byte[] one = new com.pax.bertlv.MisTLV(new byte[] { 0x5A }, new byte[300]).getEncoder();
		assertArrayEquals(new byte[] { (byte) 0x9F, 0x26, (byte) 0x81, (byte) 0xC8 }, Arrays.copyOf(two, 4));
		assertArrayEquals(new byte[] { 0x5A, (byte) 0x82, 0x01, 0x2C }, Arrays.copyOf(one, 4));
		ArrayList<com.pax.bertlv.MisTLV> mis = com.pax.bertlv.MisTLV.decoderTLV(concat(two, one));
		assertEquals(2, mis.size());
		assertEquals(300, com.pax.bertlv.MisTLV.getTLVFromList(new byte[] { 0x5A }, mis).getData().length);

		// Both items carry tag DF01. The lookup returns the 130-byte one, so a later duplicate is
		// the one found. An empty input decodes to null, not an empty list.
		byte[] first = new TLV(new byte[] { (byte) 0xDF, 0x01 }, new byte[] { 1 }).getEncoder();
		byte[] last = new TLV(new byte[] { (byte) 0xDF, 0x01 }, new byte[130]).getEncoder();
		ArrayList<TLV> tlv = TLV.decoderTLV(concat(first, last));
		assertEquals(130, TLV.getTLVFromList(new byte[] { (byte) 0xDF, 0x01 }, tlv).getData().length);
		assertNull(TLV.decoderTLV(new byte[0]));
	}

	@Test
	public void misValuesTakeTheirNamesFromTheTagTable() throws Exception {
		// Tag CardNo maps to the name "cardNo", and its value reads as GBK text. PIN_TAG's bytes
		// read as hex ("0A1B"). A tag not in the table gives null.
		MisTLVValue card = MisTLVValueConvert.getMisTLVValueName(
				new com.pax.bertlv.MisTLV(MisConstants.TAG.CardNo, "6222020000".getBytes("GBK")));
		assertEquals("cardNo", card.getTagInfo());
		assertEquals("6222020000", card.getValue());
		assertEquals("0A1B", MisTLVValueConvert.getMisTLVValueName(
				new com.pax.bertlv.MisTLV(MisConstants.TAG.PIN_TAG, new byte[] { 0x0A, 0x1B })).getValue());
		assertNull(MisTLVValueConvert.getMisTLVValueName(new com.pax.bertlv.MisTLV(new byte[] { 0x5A }, new byte[1])));

		// getKeyData is the reverse lookup. "pin" BCD-packs "123" with a leading zero into 01 23,
		// "name" becomes GBK bytes, and an unknown key gives null.
		byte[][] pin = MisTLVValueConvert.getKeyData("pin", "123");
		assertArrayEquals(MisConstants.TAG.PIN_TAG, pin[0]);
		assertArrayEquals(new byte[] { 0x01, 0x23 }, pin[1]);
		assertArrayEquals("张三".getBytes("GBK"), MisTLVValueConvert.getKeyData("name", "张三")[1]);
		assertNull(MisTLVValueConvert.getKeyData("amount", "1.00"));
	}

	@Test
	public void framesEncodeDecodeAndCountTheirParts() throws Exception {
		byte[] frame = new MPosCommand(EnumCommand.GetMac.getCmd(), new byte[] { 1, 2, 3 }).getEncoder();
		// For a 3-byte payload the length field at bytes 3–4 is 9, and the whole frame is that
		// length + 8.
		assertEquals(9, PaxUtils.pubByteArrayToShort(Arrays.copyOfRange(frame, 3, 5)));
		assertEquals(9 + 8, frame.length);
		byte lrc = 0;
		// The LRC covers bytes 2 up to the third-from-last byte, where it is stored, so two bytes
		// follow it.
		for (int i = 2; i < frame.length - 3; i++)
			lrc ^= frame[i];
		assertEquals(lrc, frame[frame.length - 3]);
		MPosCommand decoded = new MPosCommand(frame);
		assertEquals(0x51, decoded.getPkgType());
		assertArrayEquals(EnumCommand.GetMac.getCmd(), decoded.getCommand());
		assertArrayEquals(new byte[] { 1, 2, 3 }, decoded.getCONT());
		byte next = new MPosCommand(EnumCommand.GetMac.getCmd(), null).getPkgSeq();
		// Each new MPosCommand takes the next package sequence, so the counter is shared across
		// instances.
		assertEquals((byte) (decoded.getPkgSeq() + 1), next);

		// An ACK carries the given sequence, and its 12-byte frame has a length field of 4.
		MPosCommand ack = MPosCommandGen.genACK((byte) 7);
		assertEquals(0x58, ack.getPkgType());
		assertEquals(7, ack.getPkgSeq());
		assertEquals(12, ack.getEncoder().length);
		assertEquals(12 - 8, PaxUtils.pubByteArrayToShort(Arrays.copyOfRange(ack.getEncoder(), 3, 5)));

		byte[] updateCa = MPosCommandGen.genUpdateCA((byte) 1, new byte[] { (byte) 0xA0, 0 }).getEncoder();
		assertArrayEquals(new byte[] { 0x00, 0x05, 0x05, 0x03, 0x01 }, Arrays.copyOfRange(updateCa, 7, 12));

		// Each line is stored as row, length, text: row 1 at 0, then 5 and "line1"; row 2 at 7;
		// row 3 at 13; and the final 9 at 18. The payload is 61 bytes in all.
		byte[] display = MPosCommandGen.genDisplay((byte) 1, (byte) 5, "line1", (byte) 2, (byte) 4, "two2",
				(byte) 3, (byte) 3, "333", (byte) 9).getCONT();
		assertEquals(61, display.length);
		assertEquals(2, display[7]);
		assertEquals(3, display[13]);
		assertEquals(9, display[18]);
		assertArrayEquals(EnumCommand.Display.getCmd(), new byte[] { 0x01, 0x0B });
	}

	@Test
	public void codesNameTheirText() {
		assertEquals("交易发起失败", EnumErrorCode.getMessage(2));
		assertEquals("消费 、撤销", EnumTransCode.getMessage(3));
		assertEquals("等待用户输入密码", EnumProgressCode.getMessage(3));
		// Unknown codes fall back: progress code 9 gives a fixed "unknown" text, transaction error
		// 0x7F gives "", and an empty command gives null.
		assertEquals("未知类型", EnumProgressCode.getMessage(9));
		assertEquals("接收错误", EnumBtErrorCode.getMessage(3));
		assertEquals("lrc错误", EnumTransErrCode.getMessage(0x0B));
		assertEquals("", EnumTransErrCode.getMessage(0x7F));
		assertEquals(EnumCommand.StartPBOC, EnumCommand.getCommand(new byte[] { 0x05, 0x05 }));
		assertNull(EnumCommand.getCommand(new byte[0]));
		assertEquals(EnumDataAttr.AN, EnumDataAttr.getFormat("an"));
		assertEquals(EnumDataType.BCD, EnumDataType.getType("BCD"));
	}

	@Test
	public void paxUtilsConvertsBcdShortsAndLengths() {
		// Odd-length input is left-padded with 0 and hex letters are packed. getLLVARLen(25) gives
		// 0x25 and getLLLVAR(300) gives 03 00, both BCD of the decimal value.
		assertArrayEquals(new byte[] { 0x01, 0x23 }, PaxUtils.decimalStringToBCD("123"));
		assertArrayEquals(new byte[] { (byte) 0xAB }, PaxUtils.decimalStringToBCD("ab"));
		assertEquals("01AB", PaxUtils.pubByteToBCDString(new byte[] { 0x01, (byte) 0xAB }));
		assertEquals(1234, PaxUtils.pubBcdToInt(new byte[] { 0x12, 0x34 }));
		assertArrayEquals(new byte[] { 0x01, 0x2C }, PaxUtils.pubShortToByte((short) 300));
		assertEquals(300, PaxUtils.pubByteArrayToShort(new byte[] { 0x01, 0x2C }));
		assertEquals(0x25, PaxUtils.getLLVARLen(25));
		assertArrayEquals(new byte[] { 0x03, 0x00 }, PaxUtils.getLLLVAR(300));
	}

	@Test
	public void fieldsReadByTheirFormAndType() throws Exception {
		byte[] text = "中文".getBytes("GBK");
		// The stream is read in order. First a length byte of 4 and the GBK text. Then a two-byte
		// length 00 02 and two bytes shown as "12AB". Then 6 BCD digits from 3 bytes, then 3
		// digits rounded up to 2 bytes ("0123", leading zero kept), then one hex byte.
		ByteArrayInputStream in = new ByteArrayInputStream(concat(concat(new byte[] { (byte) text.length }, text),
				new byte[] { 0x00, 0x02, 0x12, (byte) 0xAB, 0x20, 0x26, 0x12, 0x01, 0x23, 0x0A }));
		assertEquals("中文", EnumDataAttr.LLVAR.getString(EnumDataType.ASC, 0, in));
		assertEquals("12AB", EnumDataAttr.LLLVAR.getString(EnumDataType.HEX, 0, in));
		assertEquals("202612", EnumDataAttr.N.getString(EnumDataType.BCD, 6, in));
		assertEquals("0123", EnumDataAttr.N.getString(EnumDataType.BCD, 3, in));
		assertEquals("0A", EnumDataAttr.N.getString(EnumDataType.HEX, 1, in));
	}

	@Test
	public void pinAndPbocAnswersReadTheirPinBlockOnlyWithStatus00() {
		byte[] amountAndMac = new byte[16];
		amountAndMac[0] = 0x11;
		// With status 01 no PIN block is read, and amountenc is the next 8 bytes as hex. A lone
		// status byte gives "" rather than throwing.
		GetPinInfo noPin = MPosDataUtils.getPinInfoArray(concat(new byte[] { 0x01 }, amountAndMac));
		assertEquals("", noPin.getPinBlock());
		assertEquals("1100000000000000", noPin.getAmountenc());
		assertEquals("", MPosDataUtils.getPinInfoArray(new byte[] { 0x02 }).getAmountenc());

		byte[] head = new byte[1 + 2 + 7 + 8];
		byte[] tail = { 0x02, 0x0E, 0x0F, 0x00, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 0x00 };
		// An 18-byte zero head, then status 01. The PIN block is skipped, so the following bytes
		// read as encData (length 2, 0E0F) and the 8-byte custMac still lines up.
		StartPBOC start = MPosDataUtils.startPBOCArray(concat(concat(head, new byte[] { 0x01 }), tail));
		assertEquals("01", start.getStatus());
		assertEquals("", start.getPinBlock());
		assertEquals("0E0F", start.getEncData());
		assertEquals("0102030405060708", start.getCustMac());
	}
}
