/*
 * Runs one scripted session against a Terminal installed in-process on Robolectric's application:
 * device discovery, then the 55 AA commands over the connect link, then the MIS requests over the
 * openDevice link. Every request is asynchronous. After each call, await() blocks on the callbacks
 * queue that Printer fills, so each result is printed before the next request goes out. main
 * starts the test through JUnitCore, so it can run as a plain program whose exit status reports
 * success.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pax.mposapi.BluetoothController;
import com.pax.mposapi.EnumBtErrorCode;
import com.pax.mposapi.EnumCommand;
import com.pax.mposapi.EnumTransCode;
import com.pax.mposapi.MPosApi;
import com.pax.mposapi.MposDevice;
import com.pax.mposapi.PaxUtils;
import com.pax.mposapi.TradeListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Card;
import standin.Terminal;

/**
 * The README's example: a host app that joins the library as an app does, against the stand-in
 * terminal of stubs/, on Robolectric's application. Each callback is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {
	/**
	 * Address the Terminal is installed at; connect and openDevice must dial the same value or
	 * they get no link.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Printer fills this from whatever thread delivers results, and await drains it. A blocking
	 * FIFO keeps answers in arrival order and lets the test thread wait for them.
	 */
	private final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

	public static void main(String[] args) {
		// The @RunWith runner is honoured here, so the Android classes work outside a device.
		Result result = JUnitCore.runClasses(HostApp.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// Exits with 1 when any failure was reported, so a calling script can tell the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The adapter must be enabled for discovery and for requests. ConnectionTest shows an MIS
		// request with the adapter off fails as NoConnect.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The card inserted next is what getTrans later reads back as named values.
		Terminal terminal = Terminal.install(MAC, "card terminal (stand-in)");
		terminal.insertCard(new Card("6222021234567890123", "2812", "01", "ZHANG SAN",
				"6222021234567890123=28122011234", "", "123456", true));

		BluetoothController controller = BluetoothController.getInstance();
		controller.setContext(app);
		controller.discovery(new BluetoothController.BluetoothSearchListener() {
			public void onSearchDevice(MposDevice device) {
				System.out.println("found " + device.getName() + " at " + device.getAddress());
			}

			public void onStopSearch() {
				System.out.println("search stopped");
			}
		});
		// Found devices and the end of the search are delivered through the main looper. Running
		// it here prints them before the connection starts.
		shadowOf(Looper.getMainLooper()).idle();

		MPosApi api = MPosApi.getInstance();
		api.setContext(app);
		api.setTradeListener(new Printer());
		// connect answers synchronously with a boolean. The 55 AA commands below use this link.
		System.out.println("connect: " + api.connect(MAC));
		api.getDeviceInfo();
		await();
		api.setTime("20261216093000");
		await();
		api.getTime();
		await();
		api.setTMK((byte) 1, "0123456789ABCDEFFEDCBA9876543210");
		await();
		String tdk = "1111111111111111", mak = "2222222222222222", pik = "3333333333333333";
		// Each working key travels with its check value from kcv, computed the same way as
		// Terminal.checkValue.
		api.setTDK((byte) 1, (byte) 2, tdk, kcv(tdk), (byte) 3, mak, kcv(mak), (byte) 4, pik, kcv(pik));
		await();
		api.getMac("0102030405060708");
		await();
		api.readPlainCardNo((byte) 30);
		await();

		// openDevice opens the separate link that the MIS requests below use.
		System.out.println("openDevice: " + api.openDevice(MAC));
		// decimalStringToBCD also packs hex letters ("ab" becomes 0xAB, per LibraryTest), so these
		// 32 characters become 16 bytes.
		api.downloadMainKey(PaxUtils.decimalStringToBCD("0123456789ABCDEFFEDCBA9876543210"));
		await();
		api.downloadWorkingKey(PaxUtils.decimalStringToBCD(pik), PaxUtils.decimalStringToBCD(mak));
		await();
		api.getTrans();
		await();
		api.closeDevice();
		System.out.println("disconnect: " + api.disconnect() + ", connected: " + api.isConnected());
	}

	/**
	 * Waits up to 60 s for the next callback. On timeout it prints "no answer" and carries on
	 * rather than failing, so a late answer is then printed after the following request.
	 */
	private void await() throws InterruptedException {
		String callback = callbacks.poll(60, TimeUnit.SECONDS);
		System.out.println(callback == null ? "no answer" : callback);
	}

	private static String kcv(String key) {
		// Hex key to bytes, then the check value, then back to an uppercase hex string (e.g. bytes
		// 01 AB give "01AB").
		return PaxUtils.pubByteToBCDString(Terminal.checkValue(PaxUtils.decimalStringToBCD(key)));
	}

	/** Prints a result bean's getters, or the value itself. */
	private static String describe(Object bean) throws Exception {
		// Strings and maps print as they are, and null prints as "null", without reflection.
		if (bean == null || bean instanceof String || bean instanceof HashMap)
			return String.valueOf(bean);
		StringBuilder text = new StringBuilder(bean.getClass().getSimpleName()).append(" {");
		// getMethods includes inherited public methods in no particular order, so the order of the
		// getters in the output can vary.
		for (Method method : bean.getClass().getMethods()) {
			// Only no-argument getters are kept, and Object's getClass is excluded by its
			// declaring class. For example, an OpenReader prints as "OpenReader { Status=…
			// ServiceCode=… }".
			if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
					&& method.getDeclaringClass() != Object.class)
				text.append(' ').append(method.getName().substring(3)).append('=').append(method.invoke(bean));
		}
		return text.append(" }").toString();
	}

	/**
	 * Turns both callback families into one queue line per final result. Progress callbacks are
	 * dropped, so each request puts exactly one line for await.
	 */
	private class Printer implements TradeListener {
		public void onProgress(int transCode, int progressCode, String msg) {
		}

		public void onTransSucceed(int transCode, HashMap<String, String> params) {
			// The numeric code is shown as its text; for example, 3 gives the consume/void message
			// in LibraryTest.
			callbacks.add(EnumTransCode.getMessage(transCode) + " succeeded: " + params);
		}

		public void onTransFailed(int transCode, int errorCode, String msg) {
			callbacks.add(EnumTransCode.getMessage(transCode) + " failed: " + msg);
		}

		public void onProgress(EnumCommand command, int step, String info) {
		}

		public <T> void onTransSucceed(EnumCommand result, T bean) {
			// If a getter throws, the bean's toString is queued instead, so await still gets a
			// line for this request.
			try {
				callbacks.add(result + " succeeded: " + describe(bean));
			} catch (Exception e) {
				callbacks.add(result + " succeeded: " + bean);
			}
		}

		public void onTransFailed(EnumCommand result, EnumBtErrorCode errCode, int nErrCode, String info) {
			callbacks.add(result + " failed: " + errCode + " " + nErrCode + " " + info);
		}
	}
}
