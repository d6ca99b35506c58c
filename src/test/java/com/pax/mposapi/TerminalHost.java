/*
 * Sets up, for each test, what a host app would before using MPosApi, and lets tests read its
 * callbacks. startHost clears the library's singleton fields, turns Bluetooth on under
 * Robolectric, and installs a Terminal at MAC holding CARD. It then registers a listener that
 * turns every success or failure into an array on the events queue. Tests read that queue in order
 * through succeeded() and failed(), each waiting at most 30 seconds. kcv and mac use Terminal's
 * own routines, so expected values match what the terminal computes.
 */
package com.pax.mposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Card;
import standin.Terminal;

/**
 * What a host app does before calling the library: Bluetooth on, a stand-in terminal with a card
 * in it, then MPosApi with its context and a listener that the tests read with a bounded wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalHost {
	/**
	 * The terminal's address; the device SN is "SN" plus these digits without colons,
	 * SN001122334455.
	 */
	static final String MAC = "00:11:22:33:44:55";
	/**
	 * A chip card with a PIN, so PIN blocks and PBOC runs succeed against it.
	 */
	static final Card CARD = new Card("6222021234567890123", "2812", "01", "ZHANG SAN",
			"6222021234567890123=28122011234", "996222021234567890123=1561560000", "123456", true);
	/**
	 * The master key is 16 bytes as hex; the working keys below are 8 bytes each.
	 */
	static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
	static final String TDK = "1111111111111111", MAK = "2222222222222222", PIK = "3333333333333333";

	Terminal terminal;
	MPosApi api;
	/**
	 * Filled by the listener and drained by next(), in arrival order.
	 */
	final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	@Before
	public void startHost() throws Exception {
		// a new app process starts with no singletons
		for (Class<?> c : new Class<?>[] { MPosApi.class, RFComm.class, BluetoothController.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Only fields whose type is the class itself are set to null, so no instance left
				// by an earlier test is reused.
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// The shadow adapter reports Bluetooth as on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Drops the terminals of earlier tests, so only the one at MAC can be found.
		Terminal.clear();
		terminal = Terminal.install(MAC, "stand-in");
		terminal.insertCard(CARD);
		api = MPosApi.getInstance();
		api.setContext(RuntimeEnvironment.getApplication());
		// Both callback families feed events: a success as two elements, a failure as three or
		// four, which is how succeeded() and failed() tell them apart. Progress is ignored.
		api.setTradeListener(new TradeListener() {
			public void onProgress(int transCode, int progressCode, String msg) {
			}

			public void onTransSucceed(int transCode, HashMap<String, String> params) {
				events.add(new Object[] { transCode, params });
			}

			public void onTransFailed(int transCode, int errorCode, String msg) {
				events.add(new Object[] { transCode, errorCode, msg });
			}

			public void onProgress(EnumCommand command, int step, String info) {
			}

			public <T> void onTransSucceed(EnumCommand result, T bean) {
				events.add(new Object[] { result, bean });
			}

			public void onTransFailed(EnumCommand result, EnumBtErrorCode errCode, int nErrCode, String info) {
				events.add(new Object[] { result, errCode, nErrCode, info });
			}
		});
	}

	@After
	public void stopHost() {
		api.disconnect();
		api.closeDevice();
	}

	Object[] next() throws InterruptedException {
		// Waits up to 30 seconds, so a missing callback fails the test instead of hanging it.
		Object[] event = events.poll(30, TimeUnit.SECONDS);
		assertNotNull("no callback", event);
		return event;
	}

	/** The next callback, which must be a success of this command; returns its bean. */
	@SuppressWarnings("unchecked")
	<T> T succeeded(Object command) throws InterruptedException {
		Object[] event = next();
		assertEquals(command, event[0]);
		assertEquals("a success", 2, event.length);
		// The cast is unchecked: a bean of another type fails only where the caller assigns it.
		return (T) event[1];
	}

	/** The next callback, which must be a failure of this command; returns its fields. */
	Object[] failed(Object command) throws InterruptedException {
		Object[] event = next();
		assertEquals(command, event[0]);
		assertEquals("a failure", true, event.length > 2);
		return event;
	}

	void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Runs the main looper's queued work, so the receivers of the broadcast have run when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the master key and the working keys (TDK 2, MAK 3, PIK 4) of the 55 AA commands. */
	void setKeys() throws InterruptedException {
		// Master key index 1; SetTDK is refused while no master key is stored under the index it
		// names.
		api.setTMK((byte) 1, TMK);
		succeeded(EnumCommand.SetMK);
		// Each working key goes with its check value; a wrong value makes the terminal refuse the
		// whole SetTDK and store none of the keys.
		api.setTDK((byte) 1, (byte) 2, TDK, kcv(TDK), (byte) 3, MAK, kcv(MAK), (byte) 4, PIK, kcv(PIK));
		succeeded(EnumCommand.SetTDK);
	}

	/** No log line holds these hex digits; the stand-in's own decoding of requests aside. */
	static void assertNotLogged(String hex) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Spaces are removed so that hex printed in spaced byte groups still matches.
			if (!"MPosCommand".equals(item.tag))
				assertFalse(item.tag + " " + item.msg, (item.tag + item.msg).replace(" ", "").contains(hex));
		}
	}

	static String kcv(String key) {
		// The same check value that PosAnswers compares with the four bytes following each key in
		// SetTDK.
		return PaxUtils.pubByteToBCDString(Terminal.checkValue(PaxUtils.decimalStringToBCD(key)));
	}

	static String mac(String key, byte[] data) {
		return PaxUtils.pubByteToBCDString(Terminal.mac(PaxUtils.decimalStringToBCD(key), data));
	}
}
