/*
 * Keeps one simulated card terminal per upper-cased address in a static map, so install, at and
 * clear share that state with every socket. Bytes the host writes to a Link's fromHost collect in
 * a buffer until nextFrame cuts off a whole frame: an MIS frame is its length plus five, and a 55
 * AA frame is the length at offset 3 plus eight. Each whole frame is answered at once into toHost.
 * MIS answers set the top bit of the request's path and echo its session id, with RSPCODE bytes
 * 0x30 0x30 or a refusal code whose text goes under tag FF 80. Keys loaded through the KEY path
 * gate TRANS, MAC and EMV, and a fault asked for with failNext applies to the next non-empty
 * answer and is then cleared.
 */
package standin;

import com.pax.bertlv.MisConstants;
import com.pax.bertlv.MisInterface;
import com.pax.bertlv.MisTLV;
import com.pax.mposapi.PaxUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Bluetooth card terminal, a device that is not rebuilt. One Terminal per
 * address answers both frame kinds on the links that ShadowTerminalSocket opens: the MIS
 * frames here and the 55 AA frames in PosAnswers. Answers come from the request, from the
 * keys and settings it was given, from random values and from the Card the host put in.
 */
public class Terminal {
	static final Charset GBK = Charset.forName("GBK");
	static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Terminal> TERMINALS = new ConcurrentHashMap<String, Terminal>();

	/** A fault the host asks for on the next answer. */
	public enum Fault {
		BAD_LRC, WRONG_SESSIONID, REFUSAL_WITHOUT_TEXT
	}

	final String address;
	final String name;
	volatile Card card;
	volatile Fault fault;
	final List<String> screen = new ArrayList<String>();
	// MIS keys
	private byte[] mainKey, pinKey, macKey;
	private final PosAnswers pos = new PosAnswers(this);

	private Terminal(String address, String name) {
		this.address = address;
		this.name = name;
	}

	/** Puts a terminal at this address, in place of any earlier one. */
	public static Terminal install(String address, String name) {
		Terminal terminal = new Terminal(address.toUpperCase(), name);
		TERMINALS.put(terminal.address, terminal);
		return terminal;
	}

	static Terminal at(String address) {
		return TERMINALS.get(address.toUpperCase());
	}

	static Collection<Terminal> all() {
		return TERMINALS.values();
	}

	/** Takes every terminal away, as a new host starts with none. */
	public static void clear() {
		TERMINALS.clear();
	}

	public void insertCard(Card card) {
		this.card = card;
	}

	public void removeCard() {
		card = null;
	}

	/** The lines the terminal shows now. */
	public synchronized List<String> screen() {
		return new ArrayList<String>(screen);
	}

	public void failNext(Fault fault) {
		this.fault = fault;
	}

	Link open() {
		return new Link();
	}

	/** One RFCOMM link: the host writes requests into fromHost and reads answers from toHost. */
	class Link {
		volatile boolean closed;
		final Queue toHost = new Queue();
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		final OutputStream fromHost = new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				synchronized (Link.this) {
					pending.write(b, off, len);
					byte[] frame;
					while ((frame = nextFrame()) != null)
						toHost.put(answer(frame));
				}
			}
		};

		/** Cuts one whole frame off the pending bytes, dropping bytes that start none. */
		private byte[] nextFrame() {
			byte[] buf = pending.toByteArray();
			int start = 0;
			while (start < buf.length && buf[start] != MisConstants.STX && buf[start] != 0x55)
				start++;
			int need = -1;
			if (buf.length - start >= 3 && buf[start] == MisConstants.STX)
				need = (((buf[start + 1] & 0xFF) << 8) | (buf[start + 2] & 0xFF)) + 5;
			else if (buf.length - start >= 5 && buf[start] == 0x55)
				need = (((buf[start + 3] & 0xFF) << 8) | (buf[start + 4] & 0xFF)) + 8;
			pending.reset();
			if (need < 0 || buf.length - start < need) {
				pending.write(buf, start, buf.length - start);
				return null;
			}
			pending.write(buf, start + need, buf.length - start - need);
			return Arrays.copyOfRange(buf, start, start + need);
		}
	}

	/** Bytes on their way to the host; reads never block, as the library polls available(). */
	static class Queue extends InputStream {
		private final ArrayDeque<Byte> bytes = new ArrayDeque<Byte>();

		synchronized void put(byte[] data) {
			for (byte b : data)
				bytes.add(b);
		}

		@Override
		public synchronized int available() {
			return bytes.size();
		}

		@Override
		public synchronized int read() {
			// An empty queue gives -1 at once, unlike the InputStream contract, where -1 means end
			// of stream; here more bytes may still arrive.
			return bytes.isEmpty() ? -1 : bytes.poll() & 0xFF;
		}
	}

	/** The answer to one frame; an ACK from the host gets none and leaves a fault for the next. */
	private synchronized byte[] answer(byte[] frame) {
		boolean mis = frame[0] == MisConstants.STX;
		byte[] out = mis ? misAnswer(frame, fault == Fault.WRONG_SESSIONID) : pos.answer(frame);
		if (out.length == 0)
			return out;
		if (fault == Fault.BAD_LRC)
			out[mis ? out.length - 1 : out.length - 3] ^= 0x5A;
		fault = null;
		return out;
	}

	// ---- MIS requests ----

	private byte[] misAnswer(byte[] frame, boolean wrongSession) {
		MisInterface req;
		try {
			req = new MisInterface(frame);
		} catch (IOException e) {
			return new byte[0];
		}
		byte[] session = req.getSESSIONID().clone();
		if (wrongSession)
			session[0] ^= 0x01;
		byte path = (byte) (req.getPATH() | 0x80);
		ArrayList<MisTLV> in = MisTLV.decoderTLV(req.getCONT());
		ByteArrayOutputStream cont = new ByteArrayOutputStream();
		String refusal = misServe(req.getPATH(), in, cont);
		byte[] rsp = { 0x30, 0x30 };
		if (refusal != null) {
			rsp = refusal.substring(0, 2).getBytes();
			cont.reset();
			if (fault != Fault.REFUSAL_WITHOUT_TEXT)
				tlv(cont, new byte[] { (byte) 0xFF, (byte) 0x80 }, refusal.substring(2).getBytes(GBK));
		}
		return new MisInterface(path, session, rsp, cont.toByteArray()).getEncoder();
	}

	/** Writes the answer's TLVs; returns null, or a refusal as RSPCODE followed by its text. */
	private String misServe(byte path, ArrayList<MisTLV> in, ByteArrayOutputStream out) {
		switch (path) {
		case MisConstants.PATH.KEY:
			byte[] main = value(in, MisConstants.TAG.MAINKEY_TAG);
			if (main != null) {
				if (!validKey(main))
					return "05主密钥长度错误";
				mainKey = main;
				return null;
			}
			if (mainKey == null)
				return "01主密钥不存在";
			byte[] pin = value(in, MisConstants.TAG.PINKEY_TAG), mac = value(in, MisConstants.TAG.MACKEY_TAG);
			if (!validKey(pin) || !validKey(mac))
				return "05工作密钥长度错误";
			pinKey = pin;
			macKey = mac;
			return null;
		case MisConstants.PATH.TRANS:
			Card c = card;
			if (c == null)
				return "03未检测到卡片";
			if (pinKey == null)
				return "02工作密钥不存在";
			tlv(out, MisConstants.TAG.CardNo, c.pan.getBytes(GBK));
			tlv(out, MisConstants.TAG.SW_DATA1_TAG, c.track2.getBytes(GBK));
			tlv(out, MisConstants.TAG.SW_DATA2_TAG, c.track3.getBytes(GBK));
			if (c.pin.length() > 0)
				tlv(out, MisConstants.TAG.PIN_TAG, pinBlock(pinKey, c.pin, c.pan));
			tlv(out, MisConstants.TAG.EXPRIY_TAG, c.expiry.getBytes(GBK));
			tlv(out, MisConstants.TAG.CARD_SEQ_TAG, c.seq.getBytes(GBK));
			tlv(out, MisConstants.TAG.NAME_TAG, c.name.getBytes(GBK));
			if (c.ic)
				tlv(out, MisConstants.TAG.FIELD55_TAG, iccData(c));
			return null;
		case MisConstants.PATH.MAC:
			if (macKey == null)
				return "02工作密钥不存在";
			tlv(out, MisConstants.TAG.MACKEY_DATA, mac(macKey, value(in, MisConstants.TAG.MAC_SRC_TAG)));
			return null;
		case MisConstants.PATH.EMV:
			if (card == null || !card.ic)
				return "03未检测到IC卡";
			if (macKey == null)
				return "02工作密钥不存在";
			byte[] authNo = value(in, MisConstants.TAG.AUTH_NO_TAG);
			ByteArrayOutputStream field55 = new ByteArrayOutputStream();
			tlv(field55, new byte[] { (byte) 0x89 }, authNo);
			tlv(field55, new byte[] { (byte) 0x9F, 0x26 }, mac(macKey, concat(authNo,
					value(in, MisConstants.TAG.SCRIPT_TAG), value(in, MisConstants.TAG.AUTH_DATA_TAG))));
			tlv(out, MisConstants.TAG.FIELD55_TAG, field55.toByteArray());
			return null;
		default:
			return "12不支持的交易";
		}
	}

	/** Chip data of a card: PAN, expiry and sequence number as EMV tags. */
	static byte[] iccData(Card c) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, new byte[] { 0x5A }, PaxUtils.decimalStringToBCD(c.pan.length() % 2 == 0 ? c.pan : c.pan + "F"));
		tlv(out, new byte[] { 0x5F, 0x24 }, PaxUtils.decimalStringToBCD(c.expiry + "31"));
		tlv(out, new byte[] { 0x5F, 0x34 }, PaxUtils.decimalStringToBCD(c.seq));
		return out.toByteArray();
	}

	/** The value of a tag, null when the request holds no such tag. */
	private static byte[] value(ArrayList<MisTLV> in, byte[] tag) {
		MisTLV one = in == null ? null : MisTLV.getTLVFromList(tag, in);
		return one == null ? null : one.getData() == null ? new byte[0] : one.getData();
	}

	static void tlv(ByteArrayOutputStream out, byte[] tag, byte[] value) {
		byte[] one = new MisTLV(tag, value).getEncoder();
		out.write(one, 0, one.length);
	}

	// ---- keys and crypto, shared by both kinds of frame ----

	static boolean validKey(byte[] key) {
		return key != null && (key.length == 8 || key.length == 16 || key.length == 24);
	}

	/** Triple DES, ECB, over the data padded with zeros to whole blocks. */
	public static byte[] encrypt(byte[] key, byte[] data) {
		return des("DESede/ECB/NoPadding", key, data);
	}

	/** CBC-MAC with triple DES and a zero IV over the data padded with zeros: the last block. */
	public static byte[] mac(byte[] key, byte[] data) {
		byte[] all = des("DESede/CBC/NoPadding", key, data.length == 0 ? new byte[8] : data);
		return Arrays.copyOfRange(all, all.length - 8, all.length);
	}

	/** Key check value: the first four bytes of zeros encrypted with the key. */
	public static byte[] checkValue(byte[] key) {
		return Arrays.copyOf(encrypt(key, new byte[8]), 4);
	}

	/** ISO 9564 format 0 PIN block, encrypted with the PIN key. */
	static byte[] pinBlock(byte[] key, String pin, String pan) {
		String digits = pan.replaceAll("[^0-9]", "");
		String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
		String panField = "0000" + digits.substring(digits.length() - 13, digits.length() - 1);
		byte[] block = PaxUtils.decimalStringToBCD(pinField.substring(0, 16));
		byte[] panBytes = PaxUtils.decimalStringToBCD(panField);
		for (int i = 0; i < 8; i++)
			block[i] ^= panBytes[i];
		return encrypt(key, block);
	}

	private static byte[] des(String transformation, byte[] key, byte[] data) {
		byte[] k = key.length == 8 ? concat(key, key, key) : key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec spec = new SecretKeySpec(k, "DESede");
			if (transformation.contains("CBC"))
				cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
			else
				cipher.init(Cipher.ENCRYPT_MODE, spec);
			return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	static byte[] random(int len) {
		byte[] data = new byte[len];
		RANDOM.nextBytes(data);
		return data;
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
