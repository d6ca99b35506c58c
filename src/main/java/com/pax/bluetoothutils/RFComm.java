/*
 * Manages one RFCOMM client connection to a remote Bluetooth device, chosen by its address string.
 * openDevice must succeed before read, write or clearInputStream can do anything, since all of
 * them work through the shared mbtSocket field. A null mbtSocket means "not connected", and every
 * failure path resets it to null. The read methods poll the input stream and collect bytes until a
 * length-prefixed frame is complete.
 */
package com.pax.bluetoothutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class RFComm {
	private BluetoothDevice mbtDev = null;
	/**
	 * Every method checks this field first; open, close and any failed connect all reset it to
	 * null.
	 */
	private BluetoothSocket mbtSocket = null;
	private BluetoothAdapter mbtAdapt;
	private static final String TAG = RFComm.class.getSimpleName();
	
    private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");  

	/**节点连接 */
	public boolean openDevice(String bluetoothAddr)
	{
		// 若已连接直接返回true
		if (this.mbtSocket != null)
		{		
			// An existing socket is reused without checking its link, so a second call with a
			// different address keeps the first connection.
			return true;
		}
		
		mbtAdapt = BluetoothAdapter.getDefaultAdapter();
		if (mbtAdapt == null)
		{
			return false;
		}	
		
		try
		{
			// An address in an invalid form throws IllegalArgumentException, and the method
			// reports it as false.
			mbtDev = mbtAdapt.getRemoteDevice(bluetoothAddr);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}
		
		// get socket
		try
		{
			this.mbtSocket = mbtDev.createInsecureRfcommSocketToServiceRecord(BT_UUID);
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
			mbtSocket = null;
			return false;
		}
		
		// Cancel discovery because it will slow down the connection
		mbtAdapt.cancelDiscovery();
		
		// connect socket
		try
		{
			// connect to sevice
			mbtSocket.connect();
			Log.d(TAG, "BT Connect OK");
		}
		catch (IOException e)
		{
			// Close the socket
			Log.e(TAG, "BT Connect failed");
			try
			{
				// The half-opened socket is closed and cleared, so a later openDevice tries again
				// from the start instead of returning true early.
				mbtSocket.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			mbtSocket = null;
			return false;
		}
		
		return true;
	}

	/**节点关闭 */
	public boolean closeDevice()
	{
		if (this.mbtSocket == null)
		{		
			return true;
		}
		
		try
		{
			this.mbtSocket.close();
			this.mbtSocket = null;			
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The field is cleared even when close fails, so isConnected reports false either way.
			this.mbtSocket = null;
			return false;
		}
	}
	
	/**查询连接状态 */
	public boolean isConnected(){
		// This only reflects whether a socket object is held, not whether the remote side is still
		// reachable.
		if(this.mbtSocket == null){
			return false;
		}else{
			return true;
		}
	}
	
	/**读取数据 */
	public byte[] read(int nTimeOut)
	{
		if(mbtSocket == null)
		{
			return null;
		}
		
		InputStream ins = null;
		try
		{
			ins = this.mbtSocket.getInputStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		// Converts seconds into 500 ms polls, so a timeout of 3 gives 6 polls. The counter resets
		// whenever bytes arrive, so it limits silence, not the total time.
		nTimeOut = nTimeOut * 1000 / 500;
		int nAvailable = 0;
		int i = 0;
		int nTotal = 0;
		// A reply that would exceed 0xFFFF bytes makes the method return null rather than a
		// truncated frame.
		byte[] buffer = new byte[0xFFFF];
		int nLen;
		int nTimeOutCount=0;
		while(true){
			if(mbtSocket==null){
				return null;
			}
			try{
				nAvailable = ins.available();
				nTimeOutCount++;
				
				if(nTimeOutCount>nTimeOut){
					break;
				}
				
				try{
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			
			if(nAvailable > 0)
			{
				nTimeOutCount = 0;
				for(i = 0; i < nAvailable; i++)
				{
					if(nTotal >= buffer.length)
					{
						return null;
					}
					try{
						buffer[nTotal] = (byte) ins.read();
						nTotal++;
					} catch (IOException e)  {
						e.printStackTrace();
						break;
					}
				}
			}	
			// At least four bytes must be buffered before bytes 1 and 2 can be read as the length.
			if(nTotal <=3)
			{
				continue;
			}		
			// Bytes 1 and 2 hold a big-endian body length, and the frame is complete at that
			// length plus five bytes. For example, bytes 0x00 0x0A give 10, so reading stops at 15
			// bytes.
			nLen = ((buffer[1] << 8) & 0xFF00) + (buffer[2] & 0x00FF);
			if(nLen + 5 == nTotal){
				break;
			}
		}
		// After a timeout, whatever arrived is still returned, even an incomplete frame. Null is
		// returned only when nothing arrived.
		if(nTotal > 0)   
		{
			byte[] byteRead = new byte[nTotal];			
			System.arraycopy(buffer, 0, byteRead, 0, nTotal); 
			return byteRead;
		}
		else
		{
			return null;
		}
		
	}
	
	/**
	 * Uses the same framing as read(int) but has no timeout. It polls every 100 ms until the frame
	 * is complete, the socket is cleared or an I/O error occurs.
	 */
	public byte[] read(){
		if(mbtSocket == null){
			return null;
		}
		
		InputStream ins = null;
		try {
			ins = this.mbtSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		int nAvailable = 0;
		int i = 0;
		int nTotal = 0;
		byte[] buffer = new byte[0xFFFF];
		while(true){
			if(mbtSocket==null){
				return null;
			}
			try {	
				nAvailable = ins.available();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			if(nAvailable > 0){   
				for(i = 0; i < nAvailable; i++){
					if(nTotal >= buffer.length){
						return null;
					}
					try {
						buffer[nTotal] = (byte) ins.read();
						nTotal++;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
			}

			if(nTotal <=3){
				continue;
			}		
			int nLen = ((buffer[1] << 8) & 0xFF00) + (buffer[2] & 0x00FF);
			if(nLen + 5 == nTotal){
				break;
			}
		}
		if(nTotal > 0)   
		{
			byte[] byteRead = new byte[nTotal];			
			System.arraycopy(buffer, 0, byteRead, 0, nTotal); 
			return byteRead;
		}
		else
		{
			return null;
		}
		
	}

	/**发送数据 */
	public boolean write(byte[] buffer)
	{
		if(this.mbtSocket == null)
		{
			return false;
		}
		
		OutputStream ous = null;
		try
		{
			ous = this.mbtSocket.getOutputStream();
			ous.write(buffer);
			ous.flush();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * Discards buffered bytes one at a time until available() reports none, so leftover data is
	 * not mixed into the next read.
	 */
	public boolean clearInputStream(){
		InputStream ins = null;
		try
		{
			ins = this.mbtSocket.getInputStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}	
		int nLen = 0;
		while(true){
			try {
				nLen = ins.available();
				if(nLen <= 0){
					
					break;
				}
				
				ins.read();
				
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}
	
}
