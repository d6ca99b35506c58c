package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the system's device search: startDiscovery() reports each installed stand-in
 * Terminal with ACTION_FOUND, then ACTION_DISCOVERY_FINISHED, as the system would.
 */
@Implements(BluetoothAdapter.class)
public class ShadowTerminalAdapter extends ShadowBluetoothAdapter {
	@RealObject
	private BluetoothAdapter realAdapter;

	@Implementation
	protected boolean startDiscovery() {
		super.startDiscovery();
		Context context = RuntimeEnvironment.getApplication();
		for (Terminal terminal : Terminal.all()) {
			BluetoothDevice device = realAdapter.getRemoteDevice(terminal.address);
			shadowOf(device).setName(terminal.name);
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				finishDiscovery();
			}
		});
		// Sent at once here; the real adapter returns from startDiscovery first and reports found
		// devices and the end of the search later.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}

	private void finishDiscovery() {
		super.cancelDiscovery();
	}
}
