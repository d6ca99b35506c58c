package com.pax.mposapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.pax.bertlv.MisComm;
import com.pax.bertlv.MisInterface;
import com.pax.bertlv.MisTLV;
import com.pax.bertlv.MisTLVValue;
import com.pax.bertlv.MisTLVValueConvert;
import com.pax.bluetoothutils.RFComm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * App与D180通讯入口
 */
public class MPosApi {
	private RFComm mRFComm = new RFComm();
	private String mStrMAC = "";
	private Context mContext = null;
	private boolean isRegReciver = false;
	private TradeListener mTradeListener = null;
	
	private static MPosApi mApi;
	
	public static MPosApi getInstance(){
		if(mApi==null){
			mApi = new MPosApi();
		}
		return mApi;
	}
	
	protected MPosApi(){
		
	}
	/** 保存context可能造成context泄漏，请注意。 */
	public void setContext(Context context){
		this.mContext = context;
	}

	// 注册广播接收
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { // 蓝牙开关状态改变
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (blueState) {
				case BluetoothAdapter.STATE_ON: // 蓝牙打开
					Toast.makeText(context, "蓝牙连接", Toast.LENGTH_SHORT).show();
					break;
				case BluetoothAdapter.STATE_OFF: // 蓝牙关闭
					Toast.makeText(context, "蓝牙关闭", Toast.LENGTH_SHORT).show();
					closeDevice();
					break;
				default:
					break;
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 找到设备
				
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) { // 设备连接成功
				Toast.makeText(context, "蓝牙已连接", Toast.LENGTH_SHORT).show();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 发现设备完毕

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) { // 设备断开

			} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
				/**** 蓝牙开关被关闭 */
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				Toast.makeText(context, "蓝牙已关闭", Toast.LENGTH_SHORT).show();
				if (btAdapter == null) { // 设备不支持蓝牙
					Toast.makeText(context, "未发现蓝牙设备", Toast.LENGTH_SHORT).show();// 设备不支持蓝牙
					closeDevice();
					return;
				}else{
					closeDevice();
				}
			}
			
		}
	};

	/**
	 * 蓝牙打开
	 * @return
	 */
	public boolean openDevice(String bluetoothAddr){
		 mStrMAC = bluetoothAddr;
		 if(!isRegReciver){
			// 动态注册广播接收器，接收蓝牙连接状态消息
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));	
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED )); 
				isRegReciver = true;
		 } 
		 boolean result = mRFComm.openDevice(mStrMAC);
		 if(result){
			 return true;
		 }else{
			 return false;
		 }
	}
	
	/**
	 * 设备关闭,蓝牙连接关闭
	 */
	public boolean closeDevice(){
		if(isRegReciver){
			mContext.getApplicationContext().unregisterReceiver(mReceiver);
		}
		isRegReciver=false;
		boolean result = mRFComm.closeDevice();
		if(result){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isConnected(){
		return mRFComm.isConnected();
	}
 
	
	public void setTradeListener(TradeListener tradeListener){
		this.mTradeListener = tradeListener;
	}
	
	
	private class OnTransFailedThread extends Thread{
		private int transCode;
		private int errorCode;
		private String message;
		public OnTransFailedThread(int transCode, int errorCode, String message) {
			this.transCode = transCode;
			this.errorCode = errorCode;
			this.message = message;
		}
		public void run(){
			MPosApi.this.mTradeListener.onTransFailed(transCode, errorCode, message);
		} 
	}
	
	
	private class OnTransSucceedThread extends  Thread{
		private int transCode;
		private HashMap<String, String> params;
		public OnTransSucceedThread(int transCode, HashMap<String, String> params) {
			this.transCode = transCode;
			this.params = params;
		}
		public void run(){
			if(params==null){
				params = new HashMap<String, String>();
			}
			MPosApi.this.mTradeListener.onTransSucceed(transCode, params);
		} 
	}
	

	/** 下载主密钥 */
	public synchronized void downloadMainKey(final byte[] mainKey){
		new Thread(){
			public void run() {
				dataSwitch(EnumTransCode.DownloadMainKey.getCode(),MisComm.getDownLoadMainKeyArray(mainKey).getEncoder());
			}
		}.start();
		
	}
	
	/** 下载工作密钥 */
	public synchronized void downloadWorkingKey(final byte[] pinKey, final byte[] macKey){
		new Thread(){
			public void run() {
				dataSwitch(EnumTransCode.DownLoadWorkingKey.getCode(),MisComm.getDownLoadWorkingKeyArray(pinKey, macKey).getEncoder());
			}
		}.start();
	}
	
	/** 消费、撤销*/
	public synchronized void getTrans(){
		new Thread(){
			public void run() {
				dataSwitch(EnumTransCode.Trans.getCode(),MisComm.getConsumeArray().getEncoder());
			}
		}.start();
	}
	
	/** 获取MAC */
	public synchronized void getMac(final byte[] data){
		new Thread(){
			public void run() {
				dataSwitch(EnumTransCode.GetMac.getCode(),MisComm.getMac(data).getEncoder());
			}
		}.start();
		
	}
	
	/** EMV 二次验证 */
	public synchronized void emvSecAuth(final byte[] authNoArray, final byte[] scriptArray, final byte[] authDataArray){
		new Thread(){
			public void run() {
				dataSwitch(EnumTransCode.EmvSecAuthor.getCode(),MisComm.getEmvSecAuth(authNoArray, scriptArray, authDataArray).getEncoder());
			}
		}.start();
	}

	/** 数据交换包括发送和接收 */
	private void dataSwitch(int transCode,byte[] data){
		if(data!=null){
			showByteInfo("手机-->d180TLV", data);// 打印发送数据信息
		}
		MisInterface decoderMisTLV = null;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();	
				if (btAdapter == null) { // 设备不支持蓝牙
					if(mTradeListener!=null){
						new OnTransFailedThread(transCode, EnumErrorCode.NoConnect.getCode(),"未发现蓝牙设备!").start();
						return;
					}
				}else if(!btAdapter.isEnabled()){
					if(mTradeListener!=null){
						new OnTransFailedThread(transCode, EnumErrorCode.NoConnect.getCode(),"蓝牙被关闭,请打开蓝牙!").start();
					}
					return;
				}
			
				if(!mRFComm.openDevice(mStrMAC)){
					mRFComm.closeDevice();
					if(mTradeListener!=null){
					new OnTransFailedThread(transCode, EnumErrorCode.NoConnect.getCode(),"连接蓝牙设备出错!").start();
					}
					return;
				};
		if(data != null){
			if(!this.mRFComm.write(data)){                         // 发送数据
				new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"发送蓝牙设备数据出错!").start();
				mRFComm.closeDevice();
				return;
			}
		}
		
		
		byte[] byteRead = this.mRFComm.read(45);                     	// 接收数据
		if(byteRead==null){
			new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"接收蓝牙设备数据超时!").start();
			mRFComm.closeDevice();
			return ;
		}
		showByteInfo("D180-->手机TLV", byteRead);// 打印接收数据信息
		if(!lrcCheck(byteRead)){
			String msg = "LRC数据校验错误!";
			new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),msg).start();
			return;
		}else{
			try {
				decoderMisTLV = new MisInterface(byteRead);
			} catch (IOException e) {
				e.printStackTrace();
				String msg = "数据读取错误!";
				new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),msg).start();
				return;
			}			
		}
		
		if(data!=null){
			MisInterface decoderWriteMisTLV = null;
			try {
				decoderWriteMisTLV = new MisInterface(data);
			} catch (IOException e) {
				e.printStackTrace();
				new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"发送数据 错误!").start();
				return;
			}
			if (!java.util.Arrays.equals(decoderWriteMisTLV.getSESSIONID(), decoderMisTLV.getSESSIONID())) {// 交易发起时的SESSIONID和交易结果中的SESSIONID不匹配。
				new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"请再次交易!").start();
				return;
			}	
		}
		
		
		// 结果获取
		// 获取RSPCODE域判断交易结果是否成功
		if (!Arrays.equals(decoderMisTLV.getRSPCODE(), new byte[] { 0x30, 0x30 })) {
			new OnTransFailedThread(transCode,EnumErrorCode.TransFailure.getCode(), getMsg(decoderMisTLV)).start();
			return;
		}

		// 获取PATH域判断需要返回的结果。
		byte type = decoderMisTLV.getPATH();// 获取PATH
		
		switch (type) {
			// 需要返回结果的PATH: 0x81, 0x82, 0x84, 0x85
			case (byte) 0x81:
			case (byte) 0x82:
			case (byte) 0x84:
			case (byte) 0x85: {
				ArrayList<MisTLV> tlvList = MisTLV.decoderTLV(decoderMisTLV.getCONT());
				HashMap<String,String> params = new HashMap<String, String>();
				if (tlvList != null) {
					for (int i = 0; i < tlvList.size(); i++) {
						Log.e(getByteInfo(tlvList.get(i).getTag()), getByteInfo(tlvList.get(i).getData()));
						MisTLVValue tlvInfo = MisTLVValueConvert.getMisTLVValueName(tlvList.get(i));
						if(tlvInfo!=null){
							params.put(tlvInfo.getTagInfo(), tlvInfo.getValue());
						}
					}
				}
				new OnTransSucceedThread(transCode, params).start();
				break;
			}
			default:
				new OnTransFailedThread(transCode,EnumErrorCode.TransFailure.getCode(), "PATH路径不正确" + String.format("%02X", type)).start();
				break;
		}
	}
	
	private boolean lrcCheck(byte[] byteDataArray)
	{
		int n;
		byte byteChk; 
		if(byteDataArray == null || byteDataArray.length < 2)
		{
			return false;
		}
		byteChk = byteDataArray[1];
		for(n = 2; n < byteDataArray.length - 1; n++)
		{
			byteChk ^= byteDataArray[n];
		}
		if(byteChk == byteDataArray[byteDataArray.length - 1])
		{
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param decoderMisTLV
	 * @return 错误信息
	 */
	private String getMsg(MisInterface decoderMisTLV)
	{
		String strInfo = "";
		
		ArrayList<MisTLV> tlvList = MisTLV.decoderTLV(decoderMisTLV.getCONT());
		MisTLV misTLV = MisTLV.getTLVFromList( new byte[] {(byte) 0xFF,(byte) 0x80}, tlvList);
		if(misTLV != null)
		{
			byte[] data = misTLV.getData();
			try
			{
				strInfo = new String(data,"GBK");
				Log.e("error info", strInfo);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}	
		return strInfo;
	}
	
	/**打印字节数组的信息*/
	private void showByteInfo(String strTag, byte[] byteInfo){
		String strDisp = "";
		
		for(int i = 0; i < byteInfo.length; i++)
		{
			strDisp = strDisp + String.format("%02X", byteInfo[i]) + " ";
		}    
		Log.e(strTag, strDisp);
	}
	
	/**打印字节数组的信息*/
	private String getByteInfo( byte[] byteInfo){
		String strDisp = "";
		for(int i = 0; i < byteInfo.length; i++)
		{
			strDisp = strDisp +  String.format("%02x", byteInfo[i]) ;
		}    
		return strDisp;
	}	
}
