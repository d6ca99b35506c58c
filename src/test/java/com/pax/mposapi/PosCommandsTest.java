/*
 * Drives each 55 AA command of MPosApi against the Terminal that TerminalHost installs, and checks
 * the bean or failure that reaches the listener. Every test connects first, then reads callbacks
 * with succeeded() or failed(). Both take callbacks from one queue in arrival order, so the reads
 * must follow the order in which the requests were sent. Tests that need MACs, encrypted data or
 * PIN blocks call setKeys() first, because PosAnswers refuses any work-key index it has not been
 * given. Expected MACs are recomputed locally with mac() over the returned data and compared.
 */
package com.pax.mposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import standin.Card;
import standin.Terminal;

/** 55 AA commands over the link of connect. */
public class PosCommandsTest extends TerminalHost {
	/**
	 * Fourteen digits, the only form PosAnswers' SetTime accepts; answers carry it packed into
	 * seven BCD bytes, so reads give it back unchanged.
	 */
	static final String TIME = "20261216101530";
	/**
	 * Sent as the PBOC transaction data; PosAnswers keeps it at the start of the stored record,
	 * which the PBOC and EC log tests check with startsWith.
	 */
	static final String PBOC_TLV = "9F02060000000001009C0100";

	/**
	 * JUnit runs TerminalHost.startHost before this method, so the Terminal at MAC already exists
	 * when connect is called.
	 */
	@Before
	public void connect() {
		assertTrue(api.connect(MAC));
	}

	@Test
	public void deviceInfoFillsEachFieldFromItsOwnWireField() throws Exception {
		api.getDeviceInfo();
		DeviceInfo info = succeeded(EnumCommand.GetDeviceInfo);
		assertEquals("CERT01", info.getCertNo());
		assertEquals("01", info.getTerminalAppSource());
		// The SN is "SN" plus MAC without colons, padded to 24 characters by PosAnswers, hence the
		// trim.
		assertEquals("SN001122334455", info.getSn().trim());
		// A single zero byte and eight zero bytes in the answer come back as "00" and sixteen
		// zeros.
		assertEquals("00", info.getBatchNotify());
		assertEquals("0000000000000000", info.getHardwareStatus());
		assertEquals("BOOT 1.1", info.getBootVer());
		assertEquals("KERNEL 4.2", info.getKernelVer());
		assertEquals("DRIVER 3.0", info.getDriverVer());
	}

	@Test
	public void resetClearsTheScreen() throws Exception {
		// Puts two lines on the screen so that the reset has something to clear.
		api.terminalConfrim((byte) 1, (byte) 30, "T", "C");
		succeeded(EnumCommand.TerminalConfirm);
		api.reset();
		// Reset's answer has no content, so the bean is null.
		assertNull(succeeded(EnumCommand.Reset));
		assertTrue(terminal.screen().isEmpty());
	}

	@Test
	public void getTimeAnswersTheTimeLastSet() throws Exception {
		api.setTime(TIME);
		succeeded(EnumCommand.SetTime);
		// PosAnswers answers the current time until a time is set and the stored one after, so
		// equality shows the set took effect.
		api.getTime();
		assertEquals(TIME, succeeded(EnumCommand.GetTime));
	}

	@Test
	public void randomKeyComesSealedWithThePublicKeySet() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		api.setRsaPublicKey(pub.getModulus().toString(16), pub.getPublicExponent().toString(16));
		succeeded(EnumCommand.SetRASPublicKey);
		api.getRandomKey();
		String sealed = succeeded(EnumCommand.GetRASRandomKey);
		// A 1024-bit modulus gives 128 bytes, that is 256 hex digits; PosAnswers cuts the answer
		// to the modulus size.
		assertEquals(256, sealed.length());
		// PosAnswers seals 16 random bytes with unpadded RSA, so raising to the private exponent
		// recovers a key of at most 128 bits.
		BigInteger key = new BigInteger(sealed, 16).modPow(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(),
				pub.getModulus());
		assertTrue(key.bitLength() <= 128 && key.signum() > 0);
	}

	@Test
	public void macIsComputedWithTheMacKeySetAndVerifies() throws Exception {
		setKeys();
		// The terminal MACs the data with the key at the MAK index set by setKeys.
		api.getMac("0102030405060708090A");
		String mac = succeeded(EnumCommand.GetMac);
		// Both sides MAC the same bytes under MAK, so the values agree only if the data reached
		// the terminal unchanged.
		assertEquals(mac(MAK, PaxUtils.decimalStringToBCD("0102030405060708090A")), mac);
		// 3 is the MAK index of setKeys; PosAnswers answers a MAC that does not match with a
		// check-value error, which succeeded() would reject.
		api.vertifyMAC((byte) 3, "1122334455667788", mac, "0102030405060708090A");
		succeeded(EnumCommand.VertifyMac);
		// setKeys sent the master and PIN keys; no log line outside the MPosCommand tag may show
		// them.
		assertNotLogged(TMK);
		assertNotLogged(PIK);
	}

	@Test
	public void aRequestReturnsAtOnceWhileAnotherWaitsForItsAnswer() throws Exception {
		api.setTime(TIME);
		Thread.sleep(100);
		long start = System.nanoTime();
		api.getTime();
		// 400000000 ns is 0.4 s: getTime must return without waiting for SetTime's answer, whose
		// callback has not been read yet.
		assertTrue(System.nanoTime() - start < 400000000L);
		// Both answers still arrive, in the order the requests were made.
		succeeded(EnumCommand.SetTime);
		assertEquals(TIME, succeeded(EnumCommand.GetTime));
	}

	@Test
	public void confirmShowsTitleAndContent() throws Exception {
		// PosAnswers reads title and content as GBK text, so this checks that Chinese text reaches
		// the screen as sent.
		api.terminalConfrim((byte) 1, (byte) 30, "确认", "金额 1.00");
		succeeded(EnumCommand.TerminalConfirm);
		assertEquals(Arrays.asList("确认", "金额 1.00"), terminal.screen());
	}

	@Test
	public void openReaderAnswersTheCardKindAndServiceCode() throws Exception {
		openReader();
		// CARD is a chip card, so the kind is 02. The service code is the three digits after the
		// four-digit expiry behind '=' in its track 2: "201", padded to "000201".
		OpenReader reader = succeeded(EnumCommand.OpenReader);
		assertEquals("02", reader.getStatus());
		assertEquals("000201", reader.getServiceCode());
	}

	private void openReader() {
		// The 4, 3 and 2 sit where PosAnswers reads the PIK, MAK and TDK indices, matching
		// setKeys. The amount 000000000100 is kept for later encryption.
		api.openReader((byte) 0, (byte) 1, (byte) 60, (byte) 4, (byte) 3, (byte) 2, "00", "000000000100", "",
				(byte) 0, "", "", (byte) 0);
	}

	@Test
	public void cardReadsComeFromTheCardInTheTerminal() throws Exception {
		setKeys();
		// Setting the time first makes the trade time in the answer predictable.
		api.setTime(TIME);
		succeeded(EnumCommand.SetTime);
		api.readCardNo((byte) 30);
		ReadCardNo cardNo = succeeded(EnumCommand.ReadCardNo);
		assertEquals(TIME, cardNo.getTradeTime());
		// Eight random bytes, shown as 16 hex digits.
		assertEquals(16, cardNo.getRandom().length());
		// The MAC covers the encrypted track data exactly as returned.
		assertEquals(mac(MAK, PaxUtils.decimalStringToBCD(cardNo.getEncData())), cardNo.getCustMac());

		// Opened again so that ReadMagCardNo encrypts the amount given here together with tracks 2
		// and 3.
		openReader();
		succeeded(EnumCommand.OpenReader);
		api.readMagCard();
		ReadMagCardNo mag = succeeded(EnumCommand.ReadMagCardNo);
		// The PAN and name are padded with spaces to 19 and 26 characters, hence the trims.
		assertEquals(CARD_PAN, mag.getMainAccount().trim());
		assertEquals("ZHANG SAN", mag.getCardOwnerName().trim());
		assertEquals(mac(MAK, PaxUtils.decimalStringToBCD(mag.getMagData())), mag.getCustMac());

		api.readPlainCardNo((byte) 30);
		ReadPlainCardNo plainCard = succeeded(EnumCommand.ReadPlainCardNo);
		assertEquals(CARD_PAN, plainCard.getCardNo());
		// Expiry 2812 and sequence 01 come back zero-padded to eight and six digits, the widths of
		// four and three BCD bytes.
		assertEquals("00002812", plainCard.getExpTime());
		assertEquals("000001", plainCard.getCardSeq());
		assertEquals(TIME, plainCard.getTradeTime());
	}

	/**
	 * The PAN of TerminalHost.CARD, so PIN blocks and card numbers refer to the inserted card.
	 */
	static final String CARD_PAN = "6222021234567890123";

	@Test
	public void pinComesAsABlockOnlyWhenTheHolderEntersOne() throws Exception {
		setKeys();
		// CARD has a PIN, so the answer is status 00 with an eight-byte block (16 hex digits). The
		// MAC covers that block followed by the encrypted amount.
		api.getPin((byte) 30, (byte) 4, (byte) 12, "1122334455667788", CARD_PAN);
		GetPinInfo pin = succeeded(EnumCommand.GetPin);
		assertEquals("00", pin.getStatus());
		assertEquals(16, pin.getPinBlock().length());
		assertEquals(mac(MAK, PaxUtils.decimalStringToBCD(pin.getPinBlock() + pin.getAmountenc())), pin.getMac());

		// Replaces the card with one whose PIN is empty, the case of a holder who enters none.
		terminal.insertCard(new Card(CARD_PAN, "2812", "01", "LI SI", "6222021234567890123=28122011234", "", "", true));
		api.getPin((byte) 30, (byte) 4, (byte) 12, "1122334455667788", CARD_PAN);
		pin = succeeded(EnumCommand.GetPin);
		// Without a PIN the status is 01, there is no block, and the MAC covers only the encrypted
		// amount.
		assertEquals("01", pin.getStatus());
		assertEquals("", pin.getPinBlock());
		assertEquals(mac(MAK, PaxUtils.decimalStringToBCD(pin.getAmountenc())), pin.getMac());
	}

	@Test
	public void caAndAidUpdatesAnswerTheListsKept() throws Exception {
		// Mode 1 adds an entry. CA entries are keyed by their first six bytes, so the RID returned
		// is the first twelve hex digits of the entry.
		api.updateCA((byte) 1, "A000000003018899AABB");
		UpdateCA ca = succeeded(EnumCommand.UpdateCA);
		assertEquals(1, ca.getRidNum());
		assertEquals(Arrays.asList("A00000000301"), ca.getRid());
		// AIDs are keyed by their first byte only, so adding one replaces any entry that starts
		// with the same byte.
		api.updateAID((byte) 1, "A0000003330101");
		UpdateAID aid = succeeded(EnumCommand.UpdateAID);
		assertEquals(Arrays.asList("A0000003330101"), aid.getAid());
		// Mode 3 clears the list whatever content is sent, so the count drops to 0.
		api.updateAID((byte) 3, "");
		assertEquals(0, ((UpdateAID) succeeded(EnumCommand.UpdateAID)).getAidNum());
	}

	@Test
	public void pbocRunsStartAuthorisationAndEnd() throws Exception {
		setKeys();
		// StartPBOC is refused for a card without a chip; CARD has one.
		api.startPBOC(PBOC_TLV);
		StartPBOC start = succeeded(EnumCommand.StartPBOC);
		assertEquals("00", start.getResult());
		// 0001 is the first record index PosAnswers hands out.
		assertEquals("0001", start.getMxIndex());
		assertEquals(16, start.getPinBlock().length());
		assertEquals(mac(MAK, PaxUtils.decimalStringToBCD(start.getEncData())), start.getCustMac());
		// The stored record is the sent data, then the card's data, then a 9F26 cryptogram.
		assertTrue(start.getCustData().startsWith(PBOC_TLV));

		// Accepted only while a PBOC run is open. The answer is the sent data with a 9F26 tag of
		// length 8 appended, as the next assertion checks.
		api.startPBOCAuthor("910A0102030405060708090A");
		PBOCAuthInfo auth = succeeded(EnumCommand.StartPBOCAuthor);
		assertTrue(auth.getCustData().startsWith("910A0102030405060708090A9F2608"));
		assertEquals(mac(MAK, PaxUtils.decimalStringToBCD(auth.getCustData())), auth.getCustMac());

		// Closes the run; a second EndPBOC or authorisation after it would be refused.
		api.endPBOC((byte) 0);
		succeeded(EnumCommand.EndPBOC);
	}

	@Test
	public void ecLogsAreReadDeletedAndCountedOffline() throws Exception {
		setKeys();
		// The random must come back, with a MAC, to unlock offline mode, and it is spent once
		// used.
		api.getAuthorRandom();
		String random = succeeded(EnumCommand.GetAuthorRandom);
		assertEquals(16, random.length());
		// 1 is the number of offline transactions; the MAC, under MAK, covers that count byte
		// followed by the random.
		api.setOfflineMode((byte) 1, random, mac(MAK, PaxUtils.decimalStringToBCD("01" + random)));
		succeeded(EnumCommand.SetOfflineMode);
		// The offline count is 1, so this record is marked offline.
		api.startPBOC(PBOC_TLV);
		succeeded(EnumCommand.StartPBOC);
		api.readOfflineLog();
		// Only offline records are counted, so the count is 0001.
		assertEquals("0001", succeeded(EnumCommand.ReadOfflineLog));

		// 3 and 2 are the MAK and TDK indices, and 1 is the index of the record just stored.
		api.readECLog((byte) 0, (byte) 3, (byte) 2, (short) 1);
		ReadECInfo ec = succeeded(EnumCommand.ReadECLog);
		assertEquals("SN001122334455", ec.getTermNo().trim());
		assertTrue(ec.getCustData().startsWith(PBOC_TLV));
		// 02 is the fixed status PosAnswers writes at the end of every log answer.
		assertEquals("02", ec.getStatus());
		// Type 0 deletes one record by its index, where type 1 would clear all; 00 means something
		// was deleted.
		api.delECLog((byte) 0, (short) 1, "12345678", TIME);
		assertEquals("00", succeeded(EnumCommand.DelECLog));
		api.readECLog((byte) 0, (byte) 3, (byte) 2, (short) 1);
		// The record is gone, so the terminal answers a DB error, whose code is the third field of
		// a failure.
		assertEquals(EnumTransErrCode.DbError.getCode(), failed(EnumCommand.ReadECLog)[2]);
	}

	@Test
	public void displayShowsThreeLines() throws Exception {
		// Each text comes after a byte that PosAnswers skips, so the screen shows only the three
		// texts.
		api.display((byte) 0, "请刷卡", (byte) 2, "金额", (byte) 4, "1.00", (byte) 30);
		assertNull(succeeded(EnumCommand.Display));
		assertEquals(Arrays.asList("请刷卡", "金额", "1.00"), terminal.screen());
	}

	@Test
	public void aBadLrcOrAnEPackageFails() throws Exception {
		// Spoils the next frame's LRC; the library reports that as a receive failure, not a trade
		// failure.
		terminal.failNext(Terminal.Fault.BAD_LRC);
		api.getTime();
		Object[] failure = failed(EnumCommand.GetTime);
		assertEquals(EnumBtErrorCode.RecvFailure, failure[1]);
		assertEquals("LRC数据校验错误", failure[3]);

		// With no card, PosAnswers answers the read with an E package carrying its time-out code,
		// which arrives as a trade failure.
		terminal.removeCard();
		api.readPlainCardNo((byte) 30);
		failure = failed(EnumCommand.ReadPlainCardNo);
		assertEquals(EnumBtErrorCode.TradeFailure, failure[1]);
		assertEquals("超时", EnumTransErrCode.getMessage((Integer) failure[2]));
	}
}
