package com.pax.mposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;

/** Jobs 1 and 2, and the failures that come before any frame: no link, Bluetooth off. */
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
		assertFalse(api.connect("66:55:44:33:22:11"));
		assertFalse(api.openDevice("66:55:44:33:22:11"));
		assertFalse(api.isConnected());
	}

	@Test
	public void linkLossBroadcastsCloseEachLink() {
		assertTrue(api.connect(MAC));
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertFalse(api.isConnected());

		assertTrue(api.openDevice(MAC));
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertFalse(api.isConnected());
	}

	@Test
	public void aCommandWithoutALinkFailsAsNotConnected() throws Exception {
		api.getDeviceInfo();
		Object[] failure = failed(EnumCommand.GetDeviceInfo);
		assertEquals(EnumBtErrorCode.SendFailure, failure[1]);
		assertEquals("蓝牙未连接", failure[3]);
	}

	@Test
	public void aMisRequestWithBluetoothOffFailsAsNoConnect() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		api.downloadMainKey(new byte[16]);
		Object[] failure = failed(EnumTransCode.DownloadMainKey.getCode());
		assertEquals(EnumErrorCode.NoConnect.getCode(), failure[1]);
	}
}
