package com.pax.mposapi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The interface class for controlling bluetooth.
 */
public class BluetoothController {
	private final String TAG = getClass().getSimpleName();

	private final int SDK_VERSION = 1;

	private static BluetoothController mController = null;

	/**
	 * the bluetooth adapter of the local device.
	 */
	private BluetoothAdapter mAdapter = null;

	/**
	 * a broadcast receiver. receive the scan device broadcast.
	 */
	private BluetoothDiscoveryBroadcastReceiver mDiscoveryReceiver = null;

	/**
	 * a broadcast receiver. receive the bluetooth adapter state broadcast.
	 */
	private BluetoothConnectStateBroadcastReceiver mConnectReceiver = null;

	/**
	 * the interface for searching bluetooth devices.
	 */
	private BluetoothSearchListener mBtSearchListener;

	private Context mContext = null;

	/**
	 * the interface for bluetooth state change. such as open,close.
	 */
	private BluetoothStateListener mStateListener;

	/**
	 * the addresses of the devices that are already scanned.
	 */
	private List<String> mExistList = new ArrayList<String>();

	/**
	 * the openBt return request code.
	 */
	public final static int INTENT_OPENBT = 90;

	/**
	 * the bluetooth state. 0-close. 1-open.
	 */
	public final static int STATE_DISABLE = 0;
	public final static int STATE_ENABLE = 1;

	private int mState = STATE_DISABLE;

	private BluetoothController() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_DISABLE;
	}

	public static BluetoothController getInstance() {
		if (mController == null)
			mController = new BluetoothController();
		return mController;
	}

	public void setContext(Context context) {
		// the application's context: the receivers outlive any one activity
		this.mContext = context.getApplicationContext();
		registConnectBluetooth();
	}

	public synchronized void setBtStateListener(BluetoothStateListener stateListener) {
		mStateListener = stateListener;
	}

	public boolean isOpen() {
		if (mAdapter == null) {
			Log.e(TAG, "设备未发现蓝牙!");
			return false;
		}
		return mAdapter.isEnabled();
	}

	/**
	 * open bluetooth device
	 *
	 * @param activity
	 */
	public void openBt(Activity activity) {
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(intent, INTENT_OPENBT);
	}

	/**
	 * close bluetooth device
	 */
	public void closeBt() {
		mAdapter.disable();
	}

	/**
	 * search bluetooth devices and report the search status
	 *
	 * @param listener
	 */
	public synchronized void discovery(BluetoothSearchListener listener) {
		this.mBtSearchListener = listener;
		registDiscoveryBluetooth(mContext);

		if (!isOpen()) {
			unRegistDiscoveryBluetooth();
			if (mBtSearchListener != null) {
				mBtSearchListener.onStopSearch();
			}
			return;
		}

		mExistList.clear();
		mAdapter.startDiscovery();
	}

	public synchronized void stopDiscovery() {
		unRegistDiscoveryBluetooth();
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		if (mBtSearchListener != null) {
			mBtSearchListener.onStopSearch();
		}
	}

	/**
	 * 注册搜索蓝牙广播
	 *
	 * @param context
	 */
	private void registDiscoveryBluetooth(Context context) {
		IntentFilter filter = new IntentFilter();

		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		if (mDiscoveryReceiver == null) {
			mDiscoveryReceiver = new BluetoothDiscoveryBroadcastReceiver();
			mContext.registerReceiver(mDiscoveryReceiver, filter);
		}
	}

	/**
	 * 注销蓝牙广播
	 *
	 */
	private void unRegistDiscoveryBluetooth() {
		try {
			if (mDiscoveryReceiver != null) {
				mContext.unregisterReceiver(mDiscoveryReceiver);
				mDiscoveryReceiver = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * this method registers the Bluetooth state broadcast receiver. It is called from setContext.
	 */
	private void registConnectBluetooth() {

		if (mConnectReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

			filter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

			mConnectReceiver = new BluetoothConnectStateBroadcastReceiver();
			mContext.registerReceiver(mConnectReceiver,
					filter);
		}
	}

	public int getSdkVersion() {
		return SDK_VERSION;
	}

	public int getState() {
		return mState;
	}

	/**
	 * get the finding device's broadcast receiver.
	 *
	 */
	protected class BluetoothDiscoveryBroadcastReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, intent.getAction());
			if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
				boolean isExist = false;

				BluetoothDevice btDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (btDevice == null) {
					return;
				}

				for (String btAddress : mExistList) {
					if (btAddress.equalsIgnoreCase(btDevice.getAddress())) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					mExistList.add(btDevice.getAddress());
					mBtSearchListener.onSearchDevice(new MposDevice(btDevice
							.getName(), btDevice.getAddress(), btDevice
							.getBondState() == BluetoothDevice.BOND_BONDED));
				}
			}

			if (intent.getAction().equals(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				unRegistDiscoveryBluetooth();
				mBtSearchListener.onStopSearch();
			}
		}
	}

	/**
	 * get the bluetooth adapter state broadcast receiver.
	 * <p/>
	 * notifies the state listener when bluetooth is turned on or off.
	 *
	 */
	protected class BluetoothConnectStateBroadcastReceiver extends
			BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, intent.getAction());

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						Integer.MIN_VALUE);

				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						mState = STATE_DISABLE;
						if (mStateListener != null) {
							mStateListener.onStateChange(STATE_DISABLE);
						}
						RFComm.getInstance().closeDevice();
						break;
					case BluetoothAdapter.STATE_ON:
						mState = STATE_ENABLE;
						if (mStateListener != null) {
							mStateListener.onStateChange(STATE_ENABLE);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * the interface for bluetooth searching device event.
	 * 搜索蓝牙
	 *
	 */
	public static interface BluetoothSearchListener {

		/**
		 * run When finding the device
		 */
		void onSearchDevice(MposDevice device);

		/**
		 * run When stop discovery bluetooth device
		 */
		void onStopSearch();
	}

	/**
	 * the interface for bluetooth state change monitor.
	 *
	 */
	public interface BluetoothStateListener {
		void onStateChange(int state);
	}
}
