/*
 * Tests MIS requests over the openDevice link, which @Before opens. Keys come from the inherited
 * TMK, PIK and MAK hex strings, packed with decimalStringToBCD. The inherited succeeded() and
 * failed() wait for the int callbacks and return their parameters, so each request is followed by
 * one such wait unless requests are deliberately overlapped.
 */
package com.pax.mposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pax.bertlv.MisComm;
import com.pax.bertlv.MisInterface;
import com.pax.bertlv.MisTLV;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import standin.Terminal;

/** MIS requests over the link of openDevice. */
public class MisRequestsTest extends TerminalHost {
	static final byte[] MAIN_KEY = PaxUtils.decimalStringToBCD(TMK);
	static final byte[] PIN_KEY = PaxUtils.decimalStringToBCD(PIK), MAC_KEY = PaxUtils.decimalStringToBCD(MAK);

	@Before
	public void open() {
		assertTrue(api.openDevice(MAC));
	}

	/**
	 * The main key must come first, and each download is awaited before the next one is sent.
	 */
	private void downloadKeys() throws InterruptedException {
		api.downloadMainKey(MAIN_KEY);
		succeeded(EnumTransCode.DownloadMainKey.getCode());
		api.downloadWorkingKey(PIN_KEY, MAC_KEY);
		succeeded(EnumTransCode.DownLoadWorkingKey.getCode());
	}

	@Test
	public void keysDownloadInOrder() throws Exception {
		// Without a main key, the working-key download is refused with the terminal's text.
		api.downloadWorkingKey(PIN_KEY, MAC_KEY);
		assertEquals("主密钥不存在", failed(EnumTransCode.DownLoadWorkingKey.getCode())[2]);
		downloadKeys();
		// The key hex strings must not appear in what the library logs.
		assertNotLogged(TMK);
		assertNotLogged(PIK);
	}

	@Test
	public void transReturnsTheCardsNamedValues() throws Exception {
		downloadKeys();
		api.getTrans();
		// Parameters are keyed by the names in MisTLVValueConvert's table, with values taken from
		// the card the base class inserted. The PIN arrives as a 16-hex-character block.
		HashMap<String, String> params = succeeded(EnumTransCode.Trans.getCode());
		assertEquals("6222021234567890123", params.get("cardNo"));
		assertEquals("6222021234567890123=28122011234", params.get("swipeData1"));
		assertEquals("996222021234567890123=1561560000", params.get("swipeData2"));
		assertEquals("2812", params.get("expriyDate"));
		assertEquals("01", params.get("cardSeq"));
		assertEquals("ZHANG SAN", params.get("name"));
		assertEquals(16, params.get("pin").length());
		assertTrue(params.get("field55").startsWith("5A0A6222021234567890123F"));
	}

	@Test
	public void macIsComputedFromTheData() throws Exception {
		downloadKeys();
		byte[] data = "0200 payment 100.00".getBytes();
		api.getMac(data);
		HashMap<String, String> params = succeeded(EnumTransCode.GetMac.getCode());
		// The expected MAC is computed independently by the inherited mac() from MAK and the same
		// data.
		assertEquals(mac(MAK, data), params.get("mac"));
	}

	@Test
	public void requestsCloseTogetherTakeTurnsOnTheLink() throws Exception {
		downloadKeys();
		byte[] first = { 1 }, second = { 2 };
		// Two requests are sent without waiting in between. The link serialises them, but answer
		// order is not asserted, so the MACs are compared as a set.
		api.getMac(first);
		api.getMac(second);
		HashSet<String> macs = new HashSet<String>();
		for (int i = 0; i < 2; i++)
			macs.add(((HashMap<String, String>) succeeded(EnumTransCode.GetMac.getCode())).get("mac"));
		assertEquals(new HashSet<String>(Arrays.asList(mac(MAK, first), mac(MAK, second))), macs);
	}

	@Test
	public void emvSecondAuthorisationAnswersWithField55() throws Exception {
		downloadKeys();
		api.emvSecAuth("123456".getBytes(), new byte[] { 0x71, 0x00 }, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		HashMap<String, String> params = succeeded(EnumTransCode.EmvSecAuthor.getCode());
		// field55 starts with tag 89, length 06, and the auth number's bytes in hex.
		assertTrue(params.get("field55").startsWith("8906313233343536"));
	}

	@Test
	public void aRefusalReportsTheTextOfTagFF80() throws Exception {
		// No keys are loaded, so the terminal refuses with TransFailure, and the message is the
		// text of tag FF80. A refusal without that tag gives "".
		api.getMac(new byte[] { 1 });
		Object[] failure = failed(EnumTransCode.GetMac.getCode());
		assertEquals(EnumErrorCode.TransFailure.getCode(), failure[1]);
		assertEquals("工作密钥不存在", failure[2]);

		terminal.failNext(Terminal.Fault.REFUSAL_WITHOUT_TEXT);
		api.getMac(new byte[] { 1 });
		assertEquals("", failed(EnumTransCode.GetMac.getCode())[2]);
	}

	@Test
	public void aBadLrcOrAForeignSessionIdIsRefused() throws Exception {
		// A bad LRC fails as StartTransFailure. An answer with a foreign SESSIONID is refused with
		// its own message.
		terminal.failNext(Terminal.Fault.BAD_LRC);
		api.downloadMainKey(MAIN_KEY);
		Object[] failure = failed(EnumTransCode.DownloadMainKey.getCode());
		assertEquals(EnumErrorCode.StartTransFailure.getCode(), failure[1]);
		assertEquals("LRC数据校验错误!", failure[2]);

		terminal.failNext(Terminal.Fault.WRONG_SESSIONID);
		api.downloadMainKey(MAIN_KEY);
		assertEquals("请再次交易!", failed(EnumTransCode.DownloadMainKey.getCode())[2]);
	}

	@Test
	public void aMisFrameCountsItsBodyAndEndsWithTheLrc() throws Exception {
		byte[] frame = MisComm.getMac(new byte[] { 1, 2, 3 }).getEncoder();
		assertEquals(0x02, frame[0]);
		// The length field counts the body only, which is the frame length minus STX, the two
		// length bytes, ETX and LRC.
		assertEquals(frame.length - 5, ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
		assertEquals(0x03, frame[frame.length - 2]);
		byte lrc = 0;
		// XOR from the high length byte through ETX, matching MisInterface.getEncoder.
		for (int i = 1; i < frame.length - 1; i++)
			lrc ^= frame[i];
		assertEquals(lrc, frame[frame.length - 1]);

		MisInterface parsed = new MisInterface(frame);
		assertEquals(0x04, parsed.getPATH());
		assertArrayEquals(new byte[] { 0x30, 0x30 }, parsed.getRSPCODE());
		assertArrayEquals(new byte[] { 1, 2, 3 }, MisTLV.decoderTLV(parsed.getCONT()).get(0).getData());
		// Each request draws a fresh random SESSIONID, so two requests for the same data differ,
		// except by a 1-in-2^32 chance.
		assertFalse(java.util.Arrays.equals(parsed.getSESSIONID(),
				MisComm.getMac(new byte[] { 1, 2, 3 }).getSESSIONID()));
	}
}
