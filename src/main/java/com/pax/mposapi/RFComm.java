/*
 * Manages one Bluetooth RFCOMM link to a remote device and exchanges byte frames over it.
 * openDevice must succeed before write, read or clearInputStream can do anything useful, because
 * all of them use the one shared socket field. closeDevice nulls that field, so a later openDevice
 * connects again. read polls every half second and returns one frame, whose size comes from a
 * two-byte length at offsets 3 and 4. setInterrput lets another thread stop a read that is
 * waiting.
 */
package com.pax.mposapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class RFComm {
	private static final String TAG = RFComm.class.getSimpleName();//"RFComm";
	private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//SPP serial port
	
	/**
	 * Shared instance created lazily by getInstance; the private constructor keeps callers from
	 * making others.
	 */
	private static RFComm mRfcomm = null;
	private BluetoothAdapter mbtAdapt = null;
	private BluetoothDevice mbtDev = null;
	private BluetoothSocket mbtSocket = null;
	/**
	 * Volatile so that a setInterrput call made on another thread is seen by the polling loop in
	 * read.
	 */
	private volatile boolean mIsBreak = false;
	
	private  RFComm() {
		// not create instance
	}
	public static RFComm getInstance() {
		if (mRfcomm == null) {
			mRfcomm = new RFComm();
		}
		return mRfcomm;
	}
	
	/**
	 * Open serial port
	 * @param bluetoothAddr MAC address
	 * @return if success return true,else return false
	 */
	public boolean openDevice(String bluetoothAddr) {
		// An existing socket counts as open whatever address is passed, so call closeDevice first
		// to switch to another device.
		if (mbtSocket!=null) {
			return true;
		}
		
		mbtAdapt = BluetoothAdapter.getDefaultAdapter();
		//get default blue tooth adapter
		if (mbtAdapt == null) {
			return false;
		}
		
		//get bluetooth device
		try {
			mbtDev = mbtAdapt.getRemoteDevice(bluetoothAddr);
		} catch (IllegalArgumentException e) {		
			e.printStackTrace();
			return false;
		}
		
		//create rfcomm socket
		try {
			mbtSocket = mbtDev.createInsecureRfcommSocketToServiceRecord(BT_UUID);
		} catch (IOException e) {			
			Log.e(TAG,e.getMessage());
			mbtSocket = null;
			return false;
		}
		
		//cancel discovry to improve connect speed
		mbtAdapt.cancelDiscovery();
		
		//connect
		try {
			mbtSocket.connect();
			Log.d(TAG,"BT Connect OK");
		} catch (IOException e) {			
			Log.e(TAG,"BT Connect failed");
			// The failed socket is closed and dropped, so the next openDevice builds a fresh one
			// instead of returning true early.
			try {
				mbtSocket.close();
			} catch (IOException e1) {				
				e1.printStackTrace();
			}			
			mbtSocket = null;
			return false;
		}
		return true;
	}
	
	/**
	 * Close serial port 
	 * @return if success return true,else return false
	 */
	public boolean closeDevice() {
		if (mbtSocket == null) {
			return true;
		}
		
		//Close port
		try {
			mbtSocket.close();
			mbtSocket = null;
		} catch (IOException e) {
			e.printStackTrace();	
			// The reference is dropped even when close fails, so isConnected reports false
			// afterwards.
			mbtSocket = null;
			return false;
		}
		return true;
	}
	
	/**
	 * Get serial port connection state 
	 * @return if success return true,else return false
	 */
	public boolean isConnected() {
		// Reports only that a socket object exists after a successful openDevice; a link lost
		// later is not detected here.
		if (mbtSocket == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * 从端口接收数据
	 * @param toms 超时时间，秒
	 * @return 返回接收到的数据
	 */
	/**
	 * Read data from serial port
	 * @param toms Time out,unit s
	 * @return Received data
	 */
	public byte[] read(int toms) {
		if (mbtSocket == null) {
			return null;
		}
		
		InputStream ins = null;
		try {
			ins = mbtSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// Cleared at the start of every read, so an interrupt requested before the read began is
		// discarded.
		mIsBreak = false;
		// Number of idle polls allowed, two per second of toms. With toms 6 this is 12, and since
		// each poll sleeps 500 ms, a read that gets no data returns null after about 6 s.
		int timeout = 1000*toms/500;
		int avaiable = 0;
		int total = 0;
		int breakLen = -1;
		// Large enough for the biggest frame: a 16-bit length of 65535 plus the 8 extra bytes
		// added to breakLen.
		byte[] buffer = new byte[65535 + 8];
		int timecount = 0;
		
		while(true) {
			if (mbtSocket == null || mIsBreak) {
				return null;
			}
			
			try {
				avaiable = ins.available();
				// The counter advances and the thread sleeps on every pass, even one that finds
				// data; only the reset below restarts the idle count.
				if (++timecount > timeout) {
					return null;
				} else {
					//Sleep a while before the next check
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return null;
					}
				}
			} catch (IOException e) {	
				e.printStackTrace();
				return null;
			}
			
			//Check receiving data
			if (avaiable > 0) {
				timecount = 0;
				for (int i = 0; i < avaiable; i++) {
					// Stops at the end of the frame, so bytes of a following frame stay in the
					// stream for the next read.
					if (breakLen == total) {
						break;
					}
					try {
						buffer[total] = (byte)ins.read();
					} catch (IOException e) {						
						e.printStackTrace();
						// A failed byte read ends this batch only; the outer loop polls again
						// until the frame completes or the idle limit passes.
						break;
					}
					if (++total == 5) {
						// Once five bytes are in, bytes 3 and 4 give a big-endian length, and the
						// whole frame is that length plus 8; the masks undo sign extension.
						// Example: 01h 02h gives 258 + 8 = 266 bytes.
						breakLen = ((buffer[3]<<8)&0xFF00) + (buffer[4]&0x00FF) + 8;
					}
				}
			}
			
			if (breakLen == total) break;
		} 		
		
		if(total > 0) {
			byte[] byteRead = new byte[total];			
			System.arraycopy(buffer, 0, byteRead, 0, total);
			return byteRead;
		} else {
			return null;
		}
	}
	
	/**
	 * Read data from serial port
	 * @return Received data
	 */
	public byte[] read() {
		return read(6);
	}
	
	/**
	 * 向端口发送数据
	 * @param buffer
	 * @return 成功返回true，否则返回false
	 */
	/**
	 * Send data to serial port
	 * @param buffer Data need to send
	 * @return if success return true,else return false
	 */
	public boolean write(byte[] buffer) {
		if (mbtSocket == null) {
			return false;
		}
		
		OutputStream ous = null;
		try {
			ous = mbtSocket.getOutputStream();
			ous.write(buffer);
			// Flushes so the whole buffer is handed to the socket before true is returned.
			ous.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Set interruption flag: a read waiting for data returns null
	 */
	public void setInterrput() {
		mIsBreak = true;
	}

	/**
	 * Discards only the bytes already available, one at a time, and returns true as soon as none
	 * remain; bytes that arrive afterwards are kept. Needs an open socket.
	 */
	public boolean clearInputStream() {
		InputStream ins = null;
		try {
			ins = mbtSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		int nLen = 0;
		while(true) {
			try {
				nLen = ins.available();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if (nLen > 0) {
				try {
					ins.read();
				} catch (IOException e) {	
					e.printStackTrace();
					return false;
				}
			} else {
				return true;
			}
		}		
	}
}
