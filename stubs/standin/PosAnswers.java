/*
 * Decodes each frame the host sends with MPosCommand and returns the bytes to send back. It
 * returns nothing for an incoming ACK or an unparsable frame; otherwise it returns an ACK with the
 * request's sequence and command, followed by either an answer built by serve or an error package
 * with a one-byte code. The LRC is checked as the XOR of the bytes from index 2 up to the
 * fourth-last byte, compared with the third-last byte, and reading past a request's content gives
 * a VAR_LEN error. State set by one command serves later ones. SetTDK or OpenReader choose the
 * work-key indices that the card, PIN and MAC commands look up. StartPBOC opens the session that
 * StartPBOCAuthor and EndPBOC require, and adds a record to the EC log. GetAuthorRandom must come
 * before SetOfflineMode, which grants the offline count that StartPBOC spends.
 */
package standin;

import com.pax.mposapi.EnumCommand;
import com.pax.mposapi.MPosCommand;
import com.pax.mposapi.PaxUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in terminal's side of the 55 AA commands: each request gets an ACK ('X'), then an
 * answer ('A') laid out as MPosDataUtils reads it, or an 'E' package whose byte is an
 * EnumTransErrCode code.
 */
class PosAnswers {
	private static final byte ACK = 0x58, ANSWER = 0x41, ERROR = 0x45;
	private static final int MK_NOT_EXIST = 0x01, WK_NOT_EXIST = 0x02, CHECK_VALUE = 0x03, PARA = 0x04,
			VAR_LEN = 0x05, OPERATOR = 0x07, DB = 0x08, UNKNOWN_CMD = 0x0A, LRC = 0x0B, TIME_OUT = 0x0C;

	private final Terminal terminal;
	private final Map<Integer, byte[]> masterKeys = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> workKeys = new HashMap<Integer, byte[]>();
	private int tdkIdx = -1, makIdx = -1, pikIdx = -1;
	private String time;
	private BigInteger rsaModulus, rsaExponent;
	private String amount = "000000000000";
	private byte[] authorRandom;
	private int offlineLeft;
	private boolean pboc;
	private final List<byte[]> cas = new ArrayList<byte[]>();
	private final List<byte[]> aids = new ArrayList<byte[]>();
	private final TreeMap<Integer, Record> ecLog = new TreeMap<Integer, Record>();
	private int nextIndex = 1;

	/** One PBOC transaction kept in the EC log. */
	private static class Record {
		String time;
		byte[] tlv;
		boolean offline;
	}

	private static class Refusal extends Exception {
		final int code;

		Refusal(int code) {
			this.code = code;
		}
	}

	PosAnswers(Terminal terminal) {
		this.terminal = terminal;
	}

	byte[] answer(byte[] frame) {
		try {
			MPosCommand req = new MPosCommand(frame);
			if (req.getPkgType() == ACK)
				return new byte[0];
			byte[] cmd = req.getCommand();
			byte seq = req.getPkgSeq();
			byte[] out = new MPosCommand(ACK, seq, cmd, null).getEncoder();
			byte lrc = 0;
			for (int i = 2; i < frame.length - 3; i++)
				lrc ^= frame[i];
			try {
				if (lrc != frame[frame.length - 3])
					throw new Refusal(LRC);
				EnumCommand command = EnumCommand.getCommand(cmd);
				if (command == null)
					throw new Refusal(UNKNOWN_CMD);
				In in = new In(req.getCONT());
				Out reply = new Out();
				serve(command, in, reply);
				return Terminal.concat(out, new MPosCommand(ANSWER, seq, cmd, reply.toByteArray()).getEncoder());
			} catch (Refusal r) {
				return Terminal.concat(out, new MPosCommand(ERROR, seq, cmd, new byte[] { (byte) r.code }).getEncoder());
			} catch (IndexOutOfBoundsException e) {
				return Terminal.concat(out, new MPosCommand(ERROR, seq, cmd, new byte[] { (byte) VAR_LEN }).getEncoder());
			}
		} catch (IOException e) {
			return new byte[0];
		}
	}

	private void serve(EnumCommand command, In in, Out out) throws Refusal {
		Card card = terminal.card;
		switch (command) {
		case GetDeviceInfo:
			// Every field of this device-info answer is a fixed string except the serial, which is
			// "SN" plus terminal.address with its colons removed, whereas a real PAX terminal
			// reports its own certificate, versions and serial.
			out.asc("CERT01", 6).asc("LIC01", 5).asc("STANDIN", 8).asc("HW 1.0", 20).asc("FW 2.3", 20)
					.asc("01", 2).asc("010203", 6).asc("SN" + terminal.address.replace(":", ""), 24)
					.put(0).put(new byte[8]).llvar("BOOT 1.1".getBytes()).llvar("KERNEL 4.2".getBytes())
					.llvar("DRIVER 3.0".getBytes()).llvar("".getBytes());
			break;
		case Reset:
			terminal.screen.clear();
			pboc = false;
			amount = "000000000000";
			break;
		case GetTime:
			out.asc(time(), 14);
			break;
		case SetTime:
			String t = new String(in.rest());
			if (!t.matches("\\d{14}"))
				throw new Refusal(PARA);
			time = t;
			break;
		case SetRASPublicKey:
			byte[] modulus = in.bytes(len(in.u8())), exponent = in.bytes(len(in.u8()));
			rsaModulus = new BigInteger(1, modulus);
			rsaExponent = new BigInteger(1, exponent);
			break;
		case GetRASRandomKey:
			if (rsaModulus == null)
				throw new Refusal(OPERATOR);
			byte[] key = Terminal.random(16);
			byte[] sealed = new BigInteger(1, key).modPow(rsaExponent, rsaModulus).toByteArray();
			int size = (rsaModulus.bitLength() + 7) / 8;
			out.put(Arrays.copyOfRange(sealed, sealed.length - size, sealed.length));
			break;
		case SetMK:
			int index = in.u8();
			byte[] tmk = in.rest();
			if (!Terminal.validKey(tmk))
				throw new Refusal(VAR_LEN);
			masterKeys.put(index, tmk);
			break;
		case SetTDK:
			if (!masterKeys.containsKey(in.u8()))
				throw new Refusal(MK_NOT_EXIST);
			int[] idx = new int[3];
			byte[][] keys = new byte[3][];
			for (int i = 0; i < 3; i++) {
				idx[i] = in.u8();
				keys[i] = in.bytes(in.u8());
				if (!Terminal.validKey(keys[i]))
					throw new Refusal(VAR_LEN);
				if (!Arrays.equals(in.bytes(4), Terminal.checkValue(keys[i])))
					throw new Refusal(CHECK_VALUE);
			}
			for (int i = 0; i < 3; i++)
				workKeys.put(idx[i], keys[i]);
			tdkIdx = idx[0];
			makIdx = idx[1];
			pikIdx = idx[2];
			break;
		case VertifyMac:
			in.u8();
			byte[] macKey = key(in.u8());
			in.bytes(8);
			byte[] mac = in.bytes(8);
			byte[] data = in.bytes(((in.u8() << 8) | in.u8()));
			if (!Arrays.equals(mac, Terminal.mac(macKey, data)))
				throw new Refusal(CHECK_VALUE);
			break;
		case TerminalConfirm:
			in.bytes(2);
			show(in.text(), in.text());
			break;
		case OpenReader:
			in.bytes(3);
			pikIdx = in.u8();
			makIdx = in.u8();
			tdkIdx = in.u8();
			in.bytes(2);
			amount = PaxUtils.pubByteToBCDString(in.bytes(6));
			present(card);
			String service = card.track2.substring(card.track2.indexOf('=') + 5, card.track2.indexOf('=') + 8);
			out.put(card.ic ? 0x02 : 0x01).bcd(service, 3);
			break;
		case ReadCardNo:
			present(card);
			byte[] enc = Terminal.encrypt(key(tdkIdx), track(card.track2));
			out.bcd(time(), 7).put(Terminal.random(8)).llvar(enc).llvar(new byte[0]).llvar(new byte[0])
					.put(Terminal.mac(key(makIdx), enc));
			break;
		case ReadMagCardNo:
			present(card);
			byte[] magEnc = Terminal.encrypt(key(tdkIdx), Terminal.concat(PaxUtils.decimalStringToBCD(amount),
					track(card.track2), track(card.track3)));
			out.asc(card.pan, 19).bcd(time(), 7).put(Terminal.random(8)).asc(card.name, 26).put(magEnc.length * 2)
					.put(magEnc).llvar(new byte[0]).llvar(new byte[0]).put(Terminal.mac(key(makIdx), magEnc));
			break;
		case ReadPlainCardNo:
			present(card);
			out.bcd(time(), 7).bcd(card.seq, 3).bcd(card.expiry, 4).llvar(card.pan.getBytes());
			break;
		case GetPin:
			in.bytes(3);
			in.bytes(8);
			String account = PaxUtils.pubByteToBCDString(in.rest());
			present(card);
			byte[] pinBlock = null;
			if (card.pin.length() > 0) {
				pinBlock = Terminal.pinBlock(key(pikIdx), card.pin, account);
				out.put(0x00).put(pinBlock);
			} else {
				out.put(0x01);
			}
			byte[] amountEnc = Terminal.encrypt(key(tdkIdx), PaxUtils.decimalStringToBCD(amount));
			out.put(amountEnc).put(Terminal.mac(key(makIdx), pinBlock == null ? amountEnc
					: Terminal.concat(pinBlock, amountEnc)));
			break;
		case UpdateCA:
			update(cas, in.u8(), in.rest(), 6);
			out.put(cas.size());
			for (byte[] ca : cas)
				out.put(Arrays.copyOf(ca, 6));
			break;
		case UpdateAID:
			update(aids, in.u8(), in.rest(), 1);
			out.put(aids.size());
			for (byte[] aid : aids)
				out.llvar(aid);
			break;
		case StartPBOC:
			present(card);
			if (!card.ic)
				throw new Refusal(OPERATOR);
			Record record = new Record();
			record.time = time();
			record.tlv = Terminal.concat(in.rest(), Terminal.iccData(card));
			record.offline = offlineLeft > 0;
			if (record.offline)
				offlineLeft--;
			int mx = nextIndex++;
			ecLog.put(mx, record);
			pboc = true;
			byte[] cardEnc = Terminal.encrypt(key(tdkIdx), track(card.track2));
			out.put(0x00).put(mx >> 8).put(mx).bcd(record.time, 7).put(Terminal.random(8));
			if (card.pin.length() > 0)
				out.put(0x00).put(Terminal.pinBlock(key(pikIdx), card.pin, card.pan));
			else
				out.put(0x01);
			out.llvar(cardEnc).llvar(new byte[0]).llvar(new byte[0]).put(Terminal.mac(key(makIdx), cardEnc))
					.llvar(cryptogram(record.tlv));
			break;
		case StartPBOCAuthor:
			if (!pboc)
				throw new Refusal(OPERATOR);
			byte[] authData = cryptogram(in.rest());
			out.put(0x00).bcd(time(), 7).put(Terminal.random(8)).put(authData.length >> 8).put(authData.length)
					.put(authData).put(Terminal.mac(key(makIdx), authData));
			break;
		case EndPBOC:
			if (!pboc)
				throw new Refusal(OPERATOR);
			pboc = false;
			break;
		case ReadECLog:
			in.u8();
			byte[] ecMak = key(in.u8()), ecTdk = key(in.u8());
			Record ec = ecLog.get((in.u8() << 8) | in.u8());
			if (ec == null)
				throw new Refusal(DB);
			byte[] ecEnc = Terminal.encrypt(ecTdk, ec.tlv);
			out.asc("SN" + terminal.address.replace(":", ""), 24).bcd(time(), 7).bcd(ec.time, 7)
					.put(Terminal.random(8)).llvar(ecEnc).llvar(new byte[0]).llvar(new byte[0])
					.put(Terminal.mac(ecMak, ecEnc)).llvar(ec.tlv).put(0x02);
			break;
		case DelECLog:
			int delType = in.u8(), delIndex = (in.u8() << 8) | in.u8();
			boolean deleted = delType == 1 ? !ecLog.isEmpty() : ecLog.containsKey(delIndex);
			if (delType == 1)
				ecLog.clear();
			else
				ecLog.remove(delIndex);
			out.put(deleted ? 0x00 : 0x01);
			break;
		case ReadOfflineLog:
			byte[] bitmap = new byte[125];
			int count = 0;
			for (Map.Entry<Integer, Record> e : ecLog.entrySet()) {
				if (e.getValue().offline && e.getKey() < 1000) {
					bitmap[e.getKey() / 8] |= 0x80 >> (e.getKey() % 8);
					count++;
				}
			}
			out.put(count >> 8).put(count).put(bitmap);
			break;
		case GetAuthorRandom:
			authorRandom = Terminal.random(8);
			out.put(authorRandom);
			break;
		case SetOfflineMode:
			int transNum = in.u8();
			byte[] random = in.bytes(8);
			if (authorRandom == null || !Arrays.equals(random, authorRandom))
				throw new Refusal(PARA);
			if (!Arrays.equals(in.bytes(8), Terminal.mac(key(makIdx), Terminal.concat(new byte[] { (byte) transNum }, random))))
				throw new Refusal(CHECK_VALUE);
			authorRandom = null;
			offlineLeft = transNum;
			break;
		case Display:
			String[] lines = new String[3];
			for (int i = 0; i < 3; i++) {
				in.u8();
				lines[i] = in.text();
			}
			show(lines);
			break;
		case GetMac:
			out.put(Terminal.mac(key(makIdx), in.rest()));
			break;
		default:
			throw new Refusal(UNKNOWN_CMD);
		}
	}

	private void show(String... lines) {
		terminal.screen.clear();
		terminal.screen.addAll(Arrays.asList(lines));
	}

	private String time() {
		return time != null ? time : Terminal.now();
	}

	private byte[] key(int index) throws Refusal {
		byte[] key = workKeys.get(index);
		if (key == null)
			throw new Refusal(WK_NOT_EXIST);
		return key;
	}

	private static void present(Card card) throws Refusal {
		if (card == null)
			throw new Refusal(TIME_OUT);
	}

	/** A one-byte length of 0 stands for 256, as the library writes a 256-byte modulus. */
	private static int len(int b) {
		return b == 0 ? 256 : b;
	}

	/** Track data packed as BCD with 'D' for the separator. */
	private static byte[] track(String track) {
		return PaxUtils.decimalStringToBCD(track.replace('=', 'D'));
	}

	/** The transaction data followed by an application cryptogram (9F26) over it. */
	private byte[] cryptogram(byte[] tlv) throws Refusal {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tlv, 0, tlv.length);
		Terminal.tlv(out, new byte[] { (byte) 0x9F, 0x26 }, Terminal.mac(key(makIdx), tlv));
		return out.toByteArray();
	}

	/** Mode 1 adds (or replaces the entry with the same first keyLen bytes), 2 deletes, 3 clears. */
	private static void update(List<byte[]> list, int mode, byte[] entry, int keyLen) throws Refusal {
		if ((mode == 1 || mode == 2) && entry.length < keyLen)
			throw new Refusal(PARA);
		if (mode == 3)
			list.clear();
		if (mode == 1 || mode == 2) {
			for (Iterator<byte[]> it = list.iterator(); it.hasNext();) {
				if (Arrays.equals(Arrays.copyOf(it.next(), keyLen), Arrays.copyOf(entry, keyLen)))
					it.remove();
			}
		}
		if (mode == 1)
			list.add(entry);
	}

	/** Reads a request's content in order. */
	private static class In {
		private final byte[] data;
		private int pos;

		In(byte[] data) {
			this.data = data == null ? new byte[0] : data;
		}

		int u8() {
			if (pos >= data.length)
				throw new IndexOutOfBoundsException();
			return data[pos++] & 0xFF;
		}

		byte[] bytes(int n) {
			if (pos + n > data.length)
				throw new IndexOutOfBoundsException();
			pos += n;
			return Arrays.copyOfRange(data, pos - n, pos);
		}

		byte[] rest() {
			return bytes(data.length - pos);
		}

		/** A GBK text after its one-byte length. */
		String text() {
			return new String(bytes(u8()), Terminal.GBK);
		}
	}

	/** Builds an answer's content. */
	private static class Out extends ByteArrayOutputStream {
		Out put(int b) {
			write(b);
			return this;
		}

		Out put(byte[] data) {
			write(data, 0, data.length);
			return this;
		}

		/** Text in a fixed width, padded with spaces. */
		Out asc(String text, int width) {
			return put(Arrays.copyOf((text + String.format("%" + width + "s", "")).getBytes(Terminal.GBK), width));
		}

		/** Digits packed two to a byte, padded with zeros in front to a fixed width. */
		Out bcd(String digits, int width) {
			String padded = String.format("%" + (width * 2) + "s", digits).replace(' ', '0');
			return put(PaxUtils.decimalStringToBCD(padded));
		}

		Out llvar(byte[] data) {
			return put(data.length).put(data);
		}
	}
}
