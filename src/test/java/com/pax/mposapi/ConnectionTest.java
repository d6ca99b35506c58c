/*
 * Tests the two link pairs, connect/disconnect and openDevice/closeDevice, and the broadcasts that
 * drop them. It also checks how requests fail before any answer exists. Failures arrive
 * asynchronously, and the inherited failed() waits for one and returns the callback's arguments,
 * with error code at index 1 and text at index 2 or 3.
 */
package com.pax.mposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Terminal;

/**
 * Connecting, link loss, and what comes before an answer: no link, Bluetooth off, no listener,
 * silence.
 */
public class ConnectionTest extends TerminalHost {

	@Test
	public void connectAndOpenDeviceHoldALinkUntilClosed() {
		assertTrue(api.connect(MAC));
		assertTrue(api.isConnected());
		assertTrue(api.disconnect());
		assertFalse(api.isConnected());

		assertTrue(api.openDevice(MAC));
		assertTrue(api.isConnected());
		assertTrue(api.closeDevice());
		assertFalse(api.isConnected());
	}

	@Test
	public void noTerminalAtTheAddressGivesNoLink() {
		// No Terminal is installed at this address, so both calls return false.
		assertFalse(api.connect("66:55:44:33:22:11"));
		assertFalse(api.openDevice("66:55:44:33:22:11"));
		assertFalse(api.isConnected());
	}

	@Test
	public void linkLossBroadcastsCloseEachLink() {
		assertTrue(api.connect(MAC));
		// An ACL disconnect drops the connect link, and the adapter turning off drops the
		// openDevice link.
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertFalse(api.isConnected());

		assertTrue(api.openDevice(MAC));
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertFalse(api.isConnected());
	}

	@Test
	public void aCommandWithoutALinkFailsAsNotConnected() throws Exception {
		// With no link, a 55 AA command fails through the EnumCommand callback as SendFailure,
		// carrying the library's not-connected text.
		api.getDeviceInfo();
		Object[] failure = failed(EnumCommand.GetDeviceInfo);
		assertEquals(EnumBtErrorCode.SendFailure, failure[1]);
		assertEquals("蓝牙未连接", failure[3]);
	}

	@Test
	public void requestsWithNoListenerSetEndWithoutACrash() throws Exception {
		final BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// An exception on a library worker thread would reach the default handler. Capturing it
		// lets the test fail on it instead of losing it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			assertTrue(api.openDevice(MAC));
			assertTrue(api.connect(MAC));
			api.setTradeListener(null);
			// The next answer has a bad LRC, driving the failure path while no listener is set.
			terminal.failNext(Terminal.Fault.BAD_LRC);
			api.getMac(new byte[] { 1 });
			api.getTime();
			// Waits 3 s for a crash; null means none occurred.
			assertNull(crashes.poll(3, TimeUnit.SECONDS));
		} finally {
			// Restores the handler so later tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aReadWaitsSixSecondsAtMostAndEndsWhenInterrupted() throws Exception {
		assertTrue(api.connect(MAC));
		final RFComm link = RFComm.getInstance();
		Thread reader = new Thread() {
			public void run() {
				link.read();
			}
		};
		reader.start();
		// read() without a timeout must return on its own; the 10 s join checks that it does.
		reader.join(10000);
		assertFalse("read() waits on", reader.isAlive());

		reader = new Thread() {
			public void run() {
				link.read(60);
			}
		};
		reader.start();
		// The interrupt is repeated up to 20 × 100 ms, because the reader may not be waiting yet
		// at the first call.
		for (int i = 0; i < 20 && reader.isAlive(); i++) {
			link.setInterrput();
			reader.join(100);
		}
		assertFalse("the interrupt is not seen", reader.isAlive());
	}

	@Test
	public void aMisRequestWithBluetoothOffFailsAsNoConnect() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With the adapter off, an MIS request fails through the int callback with NoConnect.
		api.downloadMainKey(new byte[16]);
		Object[] failure = failed(EnumTransCode.DownloadMainKey.getCode());
		assertEquals(EnumErrorCode.NoConnect.getCode(), failure[1]);
	}
}
