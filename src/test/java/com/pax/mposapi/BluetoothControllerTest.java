/*
 * Tests device search, opening and closing the adapter, state broadcasts, and that an Activity
 * given as context is not held. Each test uses the inherited api, MAC and broadcast, along with
 * the terminal the base class installs at MAC. The controller is a singleton, so @Before re-points
 * it at the application before each test.
 */
package com.pax.mposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import standin.Terminal;

/** Device search and the adapter. */
public class BluetoothControllerTest extends TerminalHost {
	private BluetoothController controller;
	/**
	 * Records, in order, "address name" for each found device and "stop" when the search ends.
	 * JUnit makes a new instance per test, so the list starts empty each time.
	 */
	private final List<String> seen = new ArrayList<String>();

	private final BluetoothController.BluetoothSearchListener search = new BluetoothController.BluetoothSearchListener() {
		public void onSearchDevice(MposDevice device) {
			seen.add(device.getAddress() + " " + device.getName());
		}

		public void onStopSearch() {
			seen.add("stop");
		}
	};

	@Before
	public void start() {
		controller = BluetoothController.getInstance();
		controller.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void searchReportsEachTerminalThenStops() {
		Terminal.install("66:55:44:33:22:11", "second");
		controller.discovery(search);
		// Found devices arrive through the main looper. After idling, the two terminals and then
		// "stop" are expected, with "stop" last; the order of the devices is not asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, seen.size());
		assertTrue(seen.contains(MAC + " stand-in"));
		assertTrue(seen.contains("66:55:44:33:22:11 second"));
		assertEquals("stop", seen.get(2));
	}

	@Test
	public void stopDiscoveryEndsTheSearch() {
		controller.discovery(search);
		// discovery starts adapter discovery at once, without the looper running.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		controller.stopDiscovery();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// stopDiscovery reports onStopSearch itself, without idling the looper.
		assertEquals(java.util.Arrays.asList("stop"), seen);

		seen.clear();
		// With the adapter disabled, discovery reports only "stop" immediately and no devices.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		controller.discovery(search);
		assertEquals(java.util.Arrays.asList("stop"), seen);
	}

	@Test
	public void aFinishedActivityGivenAsContextIsNotHeld() throws Exception {
		ActivityController<Activity> built = Robolectric.buildActivity(Activity.class).setup();
		WeakReference<Activity> activity = new WeakReference<Activity>(built.get());
		controller.setContext(built.get());
		controller.discovery(search);
		api.setContext(built.get());
		assertTrue(api.connect(MAC));
		// After the activity is destroyed and the last strong reference dropped, GC is retried up
		// to 20 × 50 ms. A cleared reference shows neither the controller, its search nor the
		// connected api keeps the activity.
		built.pause().stop().destroy();
		built = null;
		for (int i = 0; i < 20 && activity.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(activity.get());
	}

	@Test
	public void adapterOpensThroughTheSystemAndCloses() {
		// Expects the adapter already enabled when the test starts.
		assertTrue(controller.isOpen());
		controller.closeBt();
		assertFalse(controller.isOpen());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// openBt does not enable the adapter directly. It asks the system through
		// startActivityForResult with ACTION_REQUEST_ENABLE and INTENT_OPENBT, which the
		// activity's result handler would later see.
		controller.openBt(activity);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		assertEquals(BluetoothController.INTENT_OPENBT, asked.requestCode);
	}

	@Test
	public void stateChangesReachTheListenerAndGetState() {
		final List<Integer> states = new ArrayList<Integer>();
		controller.setBtStateListener(new BluetoothController.BluetoothStateListener() {
			public void onStateChange(int state) {
				states.add(state);
			}
		});
		// The controller's receiver turns STATE_ON and STATE_OFF into its own states. The listener
		// receives 1 then 0, and getState follows.
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON));
		assertEquals(BluetoothController.STATE_ENABLE, controller.getState());
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
		assertEquals(BluetoothController.STATE_DISABLE, controller.getState());
		assertEquals(java.util.Arrays.asList(1, 0), states);
	}
}
