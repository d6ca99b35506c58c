/*
 * Links a BluetoothSocket to the Terminal installed at its address.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the far end of an RFCOMM socket: connect() links the library's socket to the
 * stand-in Terminal installed at the device's address, and its streams are that terminal's.
 */
@Implements(BluetoothSocket.class)
public class ShadowTerminalSocket extends ShadowBluetoothSocket {
	@RealObject
	private BluetoothSocket realSocket;
	private Terminal.Link link;

	@Implementation
	protected void connect() throws IOException {
		Terminal terminal = Terminal.at(realSocket.getRemoteDevice().getAddress());
		if (terminal == null)
			throw new IOException("no terminal answers at " + realSocket.getRemoteDevice().getAddress());
		link = terminal.open();
	}

	@Implementation
	protected InputStream getInputStream() {
		return link == null ? new ByteArrayInputStream(new byte[0]) : link.toHost;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return link == null ? new java.io.ByteArrayOutputStream() : link.fromHost;
	}

	@Implementation
	protected boolean isConnected() {
		return link != null && !link.closed;
	}

	@Implementation
	protected void close() throws IOException {
		// Streams keep working after close here, unlike Android, where reads then throw
		// IOException.
		if (link != null)
			link.closed = true;
	}
}
