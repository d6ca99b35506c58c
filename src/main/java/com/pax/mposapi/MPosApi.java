/*
 * Drives a card terminal over two Bluetooth RFCOMM links with two framings: byte-array requests
 * built by MisComm go over the MIS link and come back as TLV, while MPosCommand requests go over
 * the link opened by connect with an ACK handshake. Each public request builds its payload, often
 * on the caller's thread, then starts a new thread that calls one of the two synchronized
 * dataSwitch overloads, so at most one exchange on either link runs at a time. Results reach the
 * shared TradeListener: the MIS path through short-lived callback threads with an integer
 * transaction code, the command path directly on the worker thread with an EnumCommand. setContext
 * must come before openDevice or connect, which register broadcast receivers that close the link
 * when the adapter turns off or an ACL link drops.
 */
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
import com.pax.bertlv.MisTLVValueConvert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Single entry point for talking to the terminal over an RFCOMM link. Request methods build their
 * payload and return at once. Results arrive only through the TradeListener, and they arrive on a
 * background thread.
 * App与D180通讯入口
 */
public class MPosApi {

    private final String TAG = getClass().getSimpleName();
    private final boolean DEBUG = true;

    /**
     * Lazily created by getInstance; every caller shares this one instance, with its listener, its
     * links and its MAC address.
     */
    private static MPosApi mApi = null;
    private BluetoothController mBtCtrl = BluetoothController.getInstance();
    /**
     * Link used by connect, disconnect and dataSwitch(MPosCommand); that path never opens it
     * itself and fails at once when it is not connected.
     */
    private RFComm mRfcomm = RFComm.getInstance();
    /**
     * Link for the MIS exchange; dataSwitch(int, byte[]) opens it with mStrMAC before each
     * exchange and closes it on a send or read failure.
     */
    private com.pax.bluetoothutils.RFComm mMisRFComm = new com.pax.bluetoothutils.RFComm();
    /**
     * Set once openDevice registers mReceiver and cleared by closeDevice, so repeated openDevice
     * calls don't register the receiver again.
     */
    private boolean isRegReciver = false;
    private TradeListener mTradeListener = null;
    /**
     * Non-null exactly while BtStateBroadcastReceiver is registered for the command link;
     * unRegistBtBroadcastReceiver resets it.
     */
    private BtStateBroadcastReceiver mBtStateReciver = null;
    /**
     * Address from the last openDevice or connect; the MIS path reopens its link to this address
     * on every exchange, so it must be set first.
     */
    private String mStrMAC = "";

    protected Context mContext = null;

    /**
     * Returns the same instance on every call after the first.
     */
    public static MPosApi getInstance() {
        if (mApi == null) {
            mApi = new MPosApi();
        }
        return mApi;
    }

    private MPosApi() {

    }

    /**
     * Must run before openDevice, connect, disconnect or closeDevice, since they all use mContext;
     * a null context throws here.
     */
    public  synchronized void setContext(Context context){
        // the application's context: the receivers outlive any one activity
        mContext = context.getApplicationContext();
    }

	// 注册广播接收
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Toasts on adapter and link changes and closes the MIS link when the adapter turns off or
		// any ACL link drops, since the intent's device is not checked. closeDevice also
		// unregisters this receiver, so after that it hears nothing until openDevice registers it
		// again.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { // 蓝牙开关状态改变
				// EXTRA_STATE defaults to ERROR when absent, which falls to the default branch and
				// does nothing.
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
		 // Four registrations of the same receiver, one filter each; the single unregisterReceiver
		 // call in closeDevice drops all of them.
		 if(!isRegReciver){
			// 动态注册广播接收器，接收蓝牙连接状态消息
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));	
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED )); 
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				isRegReciver = true;
		 } 
		 // Returns whether the link opened; the receivers stay registered even when it fails.
		 return mMisRFComm.openDevice(mStrMAC);
	}
	
	/**
	 * 设备关闭,蓝牙连接关闭
	 */
	public boolean closeDevice(){
		// Guarded because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if(isRegReciver){
			mContext.getApplicationContext().unregisterReceiver(mReceiver);
		}
		isRegReciver=false;
		// Closes the MIS link whether or not the receiver was registered.
		return mMisRFComm.closeDevice();
	}
	

    /**
     * Registers the state receiver at most once, then opens the command link that
     * dataSwitch(MPosCommand) needs open.
     */
    public boolean connect(String bluetoothAddr) {
        mStrMAC = bluetoothAddr;
        registBtBroadcastReceiver();
        return mRfcomm.openDevice(mStrMAC);
    }

    /**
     * Also called from BtStateBroadcastReceiver when the adapter turns off or an ACL link drops.
     */
    public boolean disconnect() {
        unRegistBtBroadcastReceiver();
        return mRfcomm.closeDevice();
    }

    /** true while either link is open: the 55 AA link of connect or the MIS link of openDevice */
    public boolean isConnected() {
        return mRfcomm.isConnected() || mMisRFComm.isConnected();
    }

    public synchronized void setTradeListener(TradeListener tradeListener) {
        this.mTradeListener = tradeListener;
    }

	/**
	 * Delivers a MIS failure on its own thread. The listener is read when the thread runs, so one
	 * set or cleared in the meantime is the one used, and with none the result is dropped.
	 */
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
			if(MPosApi.this.mTradeListener!=null)
				MPosApi.this.mTradeListener.onTransFailed(transCode, errorCode, message);
		} 
	}
	
	
	/**
	 * Delivers a MIS success on its own thread, reading the listener at run time like
	 * OnTransFailedThread.
	 */
	private class OnTransSucceedThread extends  Thread{
		private int transCode;
		private HashMap<String, String> params;
		public OnTransSucceedThread(int transCode, HashMap<String, String> params) {
			this.transCode = transCode;
			this.params = params;
		}
		public void run(){
			// A null map is replaced with an empty one, so the listener never gets null params.
			if(params==null){
				params = new HashMap<String, String>();
			}
			if(MPosApi.this.mTradeListener!=null)
				MPosApi.this.mTradeListener.onTransSucceed(transCode, params);
		} 
	}
	

	/** 下载主密钥 */
	public void downloadMainKey(final byte[] mainKey){
		// The request is built and sent on a fresh thread; the caller returns at once and learns
		// the outcome only through the listener.
		new Thread(){
			public void run() {
				// MisComm builds the request; getEncoder gives the bytes that dataSwitch sends and
				// later decodes again to compare session IDs.
				dataSwitch(EnumTransCode.DownloadMainKey.getCode(),MisComm.getDownLoadMainKeyArray(mainKey).getEncoder());
			}
		}.start();
		
	}
	
	/** 消费、撤销*/
	public void getTrans(){
		new Thread(){
			public void run() {
				// Takes no input: the consume request comes entirely from MisComm.
				dataSwitch(EnumTransCode.Trans.getCode(),MisComm.getConsumeArray().getEncoder());
			}
		}.start();
	}
	
	/** 获取MAC */
	public void getMac(final byte[] data){
		new Thread(){
			public void run() {
				// This byte[] overload goes through the MIS path with an integer transaction code;
				// getMac(String) further down uses the command link instead.
				dataSwitch(EnumTransCode.GetMac.getCode(),MisComm.getMac(data).getEncoder());
			}
		}.start();
		
	}
	
	/** EMV 二次验证 */
	public void emvSecAuth(final byte[] authNoArray, final byte[] scriptArray, final byte[] authDataArray){
		new Thread(){
			public void run() {
				// All three arrays go into one MisComm request.
				dataSwitch(EnumTransCode.EmvSecAuthor.getCode(),MisComm.getEmvSecAuth(authNoArray, scriptArray, authDataArray).getEncoder());
			}
		}.start();
	}

	/** 数据交换包括发送和接收 */
	private synchronized void dataSwitch(int transCode,byte[] data){
		if(data!=null){
			Log.e("手机-->d180TLV", data.length + " bytes");// only the length: requests carry keys
		}
		MisInterface decoderMisTLV = null;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();	
				// No adapter at all: with a listener set, a NoConnect failure is posted and the
				// exchange ends.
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
			
				// The link is opened on every exchange; on failure it is closed again, so the next
				// exchange starts from a closed link.
				if(!mMisRFComm.openDevice(mStrMAC)){
					mMisRFComm.closeDevice();
					if(mTradeListener!=null){
					new OnTransFailedThread(transCode, EnumErrorCode.NoConnect.getCode(),"连接蓝牙设备出错!").start();
					}
					return;
				}
		// With null data nothing is written and the method only waits for a reply; the session ID
		// check below is skipped as well.
		if(data != null){
			if(!this.mMisRFComm.write(data)){                         // 发送数据
				new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"发送蓝牙设备数据出错!").start();
				mMisRFComm.closeDevice();
				return;
			}
		}
		
		
		// Blocks for the reply with 45 passed to read; null means nothing usable arrived, and the
		// link is closed.
		byte[] byteRead = this.mMisRFComm.read(45);                     	// 接收数据
		if(byteRead==null){
			new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"接收蓝牙设备数据超时!").start();
			mMisRFComm.closeDevice();
			return ;
		}
		showByteInfo("D180-->手机TLV", byteRead);// 打印接收数据信息
		// After a bad LRC the link stays open, unlike after the read and write failures above.
		if(!misLrcCheck(byteRead)){
			String msg = "LRC数据校验错误!";
			new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),msg).start();
			return;
		}else{
			try {
				// MisInterface splits the reply into the fields read below: SESSIONID, RSPCODE,
				// PATH and CONT.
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
				// The request is parsed again only to get its session ID; a reply whose session ID
				// differs is reported as a failure.
				decoderWriteMisTLV = new MisInterface(data);
			} catch (IOException e) {
				e.printStackTrace();
				new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"发送数据 错误!").start();
				return;
			}
			if (!Arrays.equals(decoderWriteMisTLV.getSESSIONID(), decoderMisTLV.getSESSIONID())) {// 交易发起时的SESSIONID和交易结果中的SESSIONID不匹配。
				new OnTransFailedThread(transCode, EnumErrorCode.StartTransFailure.getCode(),"请再次交易!").start();
				return;
			}	
		}
		
		
		// 结果获取
		// 获取RSPCODE域判断交易结果是否成功
		if (!Arrays.equals(decoderMisTLV.getRSPCODE(), new byte[] { 0x30, 0x30 })) {
			// Any RSPCODE other than the bytes 0x30 0x30, ASCII "00", is a refusal; its text comes
			// from getMsg and may be empty.
			new OnTransFailedThread(transCode,EnumErrorCode.TransFailure.getCode(), getMsg(decoderMisTLV)).start();
			return;
		}

		// 获取PATH域判断需要返回的结果。
		byte type = decoderMisTLV.getPATH();// 获取PATH
		
		// PATH chooses the result: four values give a success with a map, and any other gives a
		// failure whose message ends in the PATH as two hex digits, so 0x83 ends it with "83".
		switch (type) {
			// 需要返回结果的PATH: 0x81, 0x82, 0x84, 0x85
			case (byte) 0x81:
			case (byte) 0x82:
			case (byte) 0x84:
			case (byte) 0x85: {
				// CONT is decoded as a TLV list. Each entry that MisTLVValueConvert names becomes
				// one map entry, name to value, and unnamed tags are only logged; a repeated name
				// keeps the last value.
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
				// The map may be empty, as when CONT holds no TLV at all.
				new OnTransSucceedThread(transCode, params).start();
				break;
			}
			default:
				new OnTransFailedThread(transCode,EnumErrorCode.TransFailure.getCode(), "PATH路径不正确" + String.format("%02X", type)).start();
				break;
		}
	}
	
	/**
	 * XOR of bytes 1 through length-2, compared with the last byte; byte 0 is left out. For {0x02,
	 * 0x01, 0x02, 0x03}: 0x01 ^ 0x02 = 0x03, which equals the last byte, so it passes. Null or
	 * fewer than two bytes fails; with exactly two bytes no XOR step runs and byte 1 is compared
	 * with itself.
	 */
	private boolean misLrcCheck(byte[] byteDataArray)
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
		// Returns the GBK text of tag FF 80 in CONT, or an empty string when the tag is absent or
		// GBK is unsupported.
		String strInfo = "";
		
		ArrayList<MisTLV> tlvList = MisTLV.decoderTLV(decoderMisTLV.getCONT());
		// a refusal may carry no TLV at all, and then no text
		MisTLV misTLV = tlvList == null ? null : MisTLV.getTLVFromList( new byte[] {(byte) 0xFF,(byte) 0x80}, tlvList);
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
		// Uppercase hex with a space after each byte, so {0x0A, 0xFF} logs "0A FF "; a null array
		// throws.
		String strDisp = "";
		
		for(int i = 0; i < byteInfo.length; i++)
		{
			strDisp = strDisp + String.format("%02X", byteInfo[i]) + " ";
		}    
		Log.e(strTag, strDisp);
	}
	
	/**打印字节数组的信息*/
	private String getByteInfo( byte[] byteInfo){
		// Lowercase hex with no separators, so {0x0A, 0xFF} gives "0aff"; used to log each TLV's
		// tag and data.
		String strDisp = "";
		for(int i = 0; i < byteInfo.length; i++)
		{
			strDisp = strDisp +  String.format("%02x", byteInfo[i]) ;
		}    
		return strDisp;
	}	

    /**
     * Like every command-link request, it returns at once. The worker thread builds the
     * MPosCommand and runs dataSwitch, and the result arrives as onTransSucceed or onTransFailed
     * with an EnumCommand.
     */
    public void getDeviceInfo() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genGetVersion();
                dataSwitch(cmd);
            }

        }).start();
    }

    public void reset() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genReset();
                dataSwitch(cmd);
            }

        }).start();
    }

    public void getTime() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genGetTime();
                dataSwitch(cmd);
            }

        }).start();
    }

    /**
     * The time string's bytes go in as given, in the platform default charset, with no length
     * prefix and no format check.
     */
    public void setTime(final String time) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                byte data[] = time.getBytes();
                MPosCommand cmd = MPosCommandGen.genSetTime(data);
                dataSwitch(cmd);
            }

        }).start();
    }

    /**
     * The payload is built on the caller's thread: a length byte and the converted modulus, then
     * the same for the exponent. Each length is cast to a byte, so only lengths up to 255 fit: a
     * 256-byte modulus would be written with length 0.
     */
    public void setRsaPublicKey(String modulus, String exponent) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            byte[] mod = PaxUtils.decimalStringToBCD(modulus);
            byte[] exp = PaxUtils.decimalStringToBCD(exponent);

            // 写module长度及内容
            ons.write((byte) mod.length);
            ons.write(mod);

            // 写exponent长度及内容
            ons.write((byte) exp.length);
            ons.write(exp);
        } catch (IOException e1) {
            // A payload error ends the call with no listener callback.
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genSetRSAKey(ons.toByteArray());
                dataSwitch(cmd);
            }

        }).start();

    }

    public void getRandomKey() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genRandomKey();
                dataSwitch(cmd);
            }

        }).start();

    }

    /**
     * The key string is converted on the worker thread, and index goes to genSetTMK unchanged.
     */
    public void setTMK(final byte index, final String key) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] data = PaxUtils.decimalStringToBCD(key);
                MPosCommand cmd = MPosCommandGen.genSetTMK(index, data);
                dataSwitch(cmd);
            }

        }).start();

    }

    public void setTDK(final byte mkIdx, final byte tdkIdx,
                                    final String tdk, final String tdkCheckValue, final byte makIndex,
                                    final String mak, final String makCheckValue, final byte pikIdx,
                                    final String pik, final String pinCheckValue) {
        // Layout: master key index and TDK index, then for each of TDK, MAK and PIK a length byte,
        // the converted key and its converted check value; the MAK and PIK groups start with their
        // own index. Check values have no length byte.
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            ons.write(mkIdx);
            ons.write(tdkIdx);

            byte[] tdkValue = PaxUtils.decimalStringToBCD(tdk);
            // A key longer than 255 bytes would wrap in this cast, as in setRsaPublicKey.
            byte tdkLen = (byte) tdkValue.length;
            ons.write(tdkLen);
            ons.write(tdkValue);

            byte[] tdkCheck = PaxUtils.decimalStringToBCD(tdkCheckValue);
            ons.write(tdkCheck);

            ons.write(makIndex);

            byte[] makValue = PaxUtils.decimalStringToBCD(mak);
            byte makLen = (byte) makValue.length;
            ons.write(makLen);
            ons.write(makValue);

            byte[] makCheck = PaxUtils.decimalStringToBCD(makCheckValue);
            ons.write(makCheck);

            ons.write(pikIdx);

            byte[] pikValue = PaxUtils.decimalStringToBCD(pik);
            byte pikLen = (byte) pikValue.length;
            ons.write(pikLen);
            ons.write(pikValue);

            byte[] pinCheck = PaxUtils.decimalStringToBCD(pinCheckValue);
            ons.write(pinCheck);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genSetTDK(ons.toByteArray());
                dataSwitch(cmd);
            }

        }).start();
    }

    /**
     * Payload: a zero byte, the TDK index, random and mac converted with no length bytes, then a
     * two-byte length from pubShortToByte and the converted data. It is built on the caller's
     * thread, and an IOException ends the call with no callback.
     */
    public void vertifyMAC(final byte tdkIdx,
                                        final String random, final String mac, final String data) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            ons.write(0);
            ons.write(tdkIdx);

            byte[] randomValue = PaxUtils.decimalStringToBCD(random);
            ons.write(randomValue);

            ons.write(PaxUtils.decimalStringToBCD(mac));

            byte[] datavalue = PaxUtils.decimalStringToBCD(data);
            // Cast to short, so a length past 32767 would go in wrongly: 32768 becomes -32768.
            byte[] indata = PaxUtils.pubShortToByte((short) datavalue.length);
            ons.write(indata);
            ons.write(datavalue);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    // The command is made straight from EnumCommand rather than MPosCommandGen; if
                    // the constructor throws, cmd stays null and nothing is sent or reported.
                    cmd = new MPosCommand(EnumCommand.VertifyMac.getCmd(),
                            ons.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cmd != null) {
                    dataSwitch(cmd);
                }
            }

        }).start();

    }

    /**
     * Payload: index, timeout, then title and content, each as a length byte and GBK bytes. An
     * unsupported charset is an IOException and ends the call with no callback.
     */
    public void terminalConfrim(final byte index,
                                             final byte timeout, final String title, final String content) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            ons.write(index);
            ons.write(timeout);
            byte[] titleValue = title.getBytes("GBK");
            ons.write((byte) titleValue.length);
            ons.write(titleValue);

            byte[] contentValue = content.getBytes("GBK");
            ons.write((byte) contentValue.length);
            ons.write(contentValue);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    cmd = new MPosCommand(EnumCommand.TerminalConfirm.getCmd(),
                            ons.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cmd != null) {
                    dataSwitch(cmd);
                }
            }

        }).start();
    }

    /**
     * Payload in order: six single bytes from flag to tdkIdx, type as raw GBK bytes and amount
     * converted, both with no length, then userData, dispMode, userContent, userEncContent and
     * resultMode, where the three strings each get a GBK length byte first. A null string argument
     * throws NullPointerException on the caller's thread.
     */
    public void openReader(final byte flag, final byte readerMode,
                                        final byte timeout, final byte pikIdx, final byte makIdx,
                                        final byte tdkIdx, final String type, final String amount,
                                        final String userData, final byte dispMode,
                                        final String userContent, final String userEncContent,
                                        final byte resultMode) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            ons.write(flag);
            ons.write(readerMode);
            ons.write(timeout);
            ons.write(pikIdx);
            ons.write(makIdx);
            ons.write(tdkIdx);

            byte[] typeValue = type.getBytes("GBK");
            ons.write(typeValue);

            byte[] amountValue = PaxUtils.decimalStringToBCD(amount);
            ons.write(amountValue);

            byte[] userdataValue = userData.getBytes("GBK");
            ons.write((byte) userdataValue.length);
            ons.write(userdataValue);

            ons.write(dispMode);

            byte[] usercontentValue = userContent.getBytes("GBK");
            ons.write((byte) usercontentValue.length);
            ons.write(usercontentValue);

            byte[] userenccontentValue = userEncContent.getBytes("GBK");
            ons.write((byte) userenccontentValue.length);
            ons.write(userenccontentValue);

            ons.write(resultMode);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    cmd = new MPosCommand(EnumCommand.OpenReader.getCmd(),
                            ons.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cmd != null) {
                    dataSwitch(cmd);
                }
            }

        }).start();
    }

    /**
     * The payload is the single timeout byte.
     */
    public void readCardNo(final byte timeout) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    cmd = new MPosCommand(EnumCommand.ReadCardNo.getCmd(),
                            new byte[]{timeout});
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cmd != null) {
                    dataSwitch(cmd);
                }
            }

        }).start();
    }

    /**
     * Sends the command with a null payload.
     */
    public void readMagCard() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    cmd = new MPosCommand(EnumCommand.ReadMagCardNo.getCmd(),
                            null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cmd != null) {
                    dataSwitch(cmd);
                }
            }

        }).start();

    }

    /**
     * Payload: timeout, pinMin and pinMax bytes, then the converted numRandom and account, neither
     * with a length byte.
     */
    public void getPin(final byte timeout, final byte pinMin,
                                    final byte pinMax, final String numRandom, final String account) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            ons.write(timeout);
            ons.write(pinMin);
            ons.write(pinMax);

            byte[] numRandomValue = PaxUtils.decimalStringToBCD(numRandom);
            ons.write(numRandomValue);

            byte[] accountValue = PaxUtils.decimalStringToBCD(account);
            ons.write(accountValue);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    cmd = new MPosCommand(EnumCommand.GetPin.getCmd(),
                            ons.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dataSwitch(cmd);
            }

        }).start();
    }

	/** 下载工作密钥 */
	public void downloadWorkingKey(final byte[] pinKey, final byte[] macKey){
		// Goes through the MIS path like downloadMainKey; both keys go into one MisComm request.
		new Thread(){
			public void run() {
				dataSwitch(EnumTransCode.DownLoadWorkingKey.getCode(),MisComm.getDownLoadWorkingKeyArray(pinKey, macKey).getEncoder());
			}
		}.start();
	}
	

    /**
     * The CA string is converted on the worker thread; the success result may be null when the
     * reply has no CONT.
     */
    public void updateCA(final byte mode, final String ca) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                byte data[] = PaxUtils.decimalStringToBCD(ca);
                MPosCommand cmd = MPosCommandGen.genUpdateCA(mode, data);
                dataSwitch(cmd);
            }

        }).start();
    }

    public void updateAID(final byte mode, final String aid) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd;
                // A null or empty AID sends a null payload to genUpdateAID instead of converting
                // an empty string.
                if (aid == null || aid.length() == 0) {
                    cmd = MPosCommandGen.genUpdateAID(mode, null);
                } else {
                    byte data[] = PaxUtils.decimalStringToBCD(aid);
                    cmd = MPosCommandGen.genUpdateAID(mode, data);
                }
                dataSwitch(cmd);
            }

        }).start();
    }

    public void startPBOC(final String tlv) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The tlv string is converted to bytes and passed whole to genStartPBOC; it is not
                // parsed here.
                byte data[] = PaxUtils.decimalStringToBCD(tlv);
                MPosCommand cmd = MPosCommandGen.genStartPBOC(data);
                dataSwitch(cmd);
            }

        }).start();
    }

    public void startPBOCAuthor(final String tlv) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                byte data[] = PaxUtils.decimalStringToBCD(tlv);
                MPosCommand cmd = MPosCommandGen.genStartPBOCAuthor(data);
                dataSwitch(cmd);
            }

        }).start();
    }

    /**
     * Payload: type, MAK_index, TDK_index, then MX_index as two bytes from pubShortToByte.
     */
    public void readECLog(final byte type, final byte MAK_index,
                                       final byte TDK_index, final short MX_index) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            ons.write(type);
            ons.write(MAK_index);
            ons.write(TDK_index);
            byte[] indata = PaxUtils.pubShortToByte(MX_index);
            ons.write(indata);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genReadECLog(ons.toByteArray());
                dataSwitch(cmd);
            }

        }).start();
    }

    /**
     * Payload: delType, MX_index as two bytes, then termNo and tradeTime converted, with no length
     * bytes.
     */
    public void delECLog(final byte delType, final short MX_index,
                                      final String termNo, final String tradeTime) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {

            ons.write(delType);

            byte[] indata = PaxUtils.pubShortToByte(MX_index);
            ons.write(indata);

            byte[] termNoValue = PaxUtils.decimalStringToBCD(termNo);
            byte[] tradeTimeValue = PaxUtils.decimalStringToBCD(tradeTime);
            ons.write(termNoValue);
            ons.write(tradeTimeValue);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genDelECLog(ons.toByteArray());
                dataSwitch(cmd);
            }

        }).start();
    }

    public void readOfflineLog() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genReadOfflineLog();
                dataSwitch(cmd);
            }

        }).start();

    }

    public void endPBOC(final byte endStatus) {

        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) throws no IOException, so unlike the other builders
        // this one has no try block.
        ons.write(endStatus);

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genEndPBOC(ons.toByteArray());
                dataSwitch(cmd);
            }

        }).start();

    }

    public void getAuthorRandom() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genGetAuthorRandom();
                dataSwitch(cmd);
            }

        }).start();

    }

    /**
     * Payload: transNum, then random and mac converted, with no length bytes.
     */
    public void setOfflineMode(final byte transNum,
                                            final String random, final String mac) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {

            ons.write(transNum);

            byte[] randomValue = PaxUtils.decimalStringToBCD(random);
            byte[] macValue = PaxUtils.decimalStringToBCD(mac);
            ons.write(randomValue);
            ons.write(macValue);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = MPosCommandGen.genSetOfflineMode(ons
                        .toByteArray());
                dataSwitch(cmd);
            }

        }).start();

    }

    /**
     * Three lines, each as an offset byte, a GBK length byte and the GBK text, then the timeout
     * byte; a line over 255 bytes would wrap in its length cast.
     */
    public void display(final byte firLineOff,
                                     final String firData, final byte secLineOff, final String secData,
                                     final byte thiLineOff, final String thiData,
                                     final byte timeout) {
        final ByteArrayOutputStream ons = new ByteArrayOutputStream();
        try {
            ons.write(firLineOff);
            byte[] value = firData.getBytes("GBK");
            ons.write((byte) value.length);
            ons.write(value);

            ons.write(secLineOff);
            value = secData.getBytes("GBK");
            ons.write((byte) value.length);
            ons.write(value);

            ons.write(thiLineOff);
            value = thiData.getBytes("GBK");
            ons.write((byte) value.length);
            ons.write(value);

            ons.write(timeout);

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    cmd = new MPosCommand(EnumCommand.Display.getCmd(),
                            ons.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dataSwitch(cmd);
            }

        }).start();

    }

    /**
     * Same framing as readCardNo, a single timeout byte, under the ReadPlainCardNo command.
     */
    public void readPlainCardNo(final byte timeout) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                try {
                    cmd = new MPosCommand(EnumCommand.ReadPlainCardNo.getCmd(),
                            new byte[]{timeout});
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cmd != null) {
                    dataSwitch(cmd);
                }
            }

        }).start();
    }

    /**
     * Converts the string and sends it on the command link; the reply's CONT comes back as a
     * string from pubByteToBCDString.
     */
    public void getMac(final String mac) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MPosCommand cmd = null;
                byte[] data = PaxUtils.decimalStringToBCD(mac);
                try {
                    cmd = new MPosCommand(EnumCommand.GetMac.getCmd(), data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cmd != null) {
                    dataSwitch(cmd);
                }
            }

        }).start();
    }

    /**
     * Runs on the worker thread each public request starts, and does one full exchange: send the
     * frame, wait for the ACK, read the reply, echo the ACK, check the LRC, parse, then call the
     * listener once; with no listener set it sends nothing. It is synchronized on this instance,
     * so exchanges never overlap on the link, and the public requests, which only start it, are not.
     * Requests made close together still race for this lock, so their send order is not fixed.
     */
    private synchronized void dataSwitch(MPosCommand cmd) {
        // Looked up from the request so that failures can name what was sent, even when no reply
        // ever comes.
        EnumCommand enumSendCmd = EnumCommand.getCommand(cmd.getCommand());
        // Checked before anything is encoded or sent, so with no listener the request is dropped
        // after a single log line.
        if (mTradeListener == null) {
            Log.e(TAG, "交易监听未设置");
            return;
        }

        byte[] data = cmd.getEncoder();
        if (data == null) {
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.SendFailure, -1, "数据编码失败!");
            return;
        } else {
            // only the length: requests carry keys
            Log.e("手机-->MPOS", data.length + " bytes");
        }

        // 发送数据
        if (mRfcomm.isConnected() == false) {
            // Unlike the MIS path, this one never opens the link; connect must have succeeded
            // first.
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.SendFailure, -1, "蓝牙未连接");
            return;
        } else if (!mRfcomm.write(data)) {
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.SendFailure, -1, "发送数据失败");
            // A failed write closes the link, so later requests fail as not connected until
            // connect runs again.
            mRfcomm.closeDevice();
            return;
        }

        byte ack[] = null;

        // Loops until an ACK frame arrives and discards any other frame. It ends
        // only on that ACK or when a read returns null.
        while (true) {
            // Each read passes 9; a null result ends the exchange and closes the link.
            ack = mRfcomm.read(9);
            if (ack == null) {
                mTradeListener.onTransFailed(enumSendCmd,
                        EnumBtErrorCode.RecvFailure, -1, "接收数据失败");
                mRfcomm.closeDevice();
                return;
            }

            MPosCommand ackCommand = null;
            try {
                // A frame that won't parse ends the exchange like a failed read, rather than being
                // skipped like a non-ACK frame.
                ackCommand = new MPosCommand(ack);
            } catch (IOException e) {
                e.printStackTrace();
                mTradeListener.onTransFailed(enumSendCmd,
                        EnumBtErrorCode.RecvFailure, -1, "接收数据失败");
                mRfcomm.closeDevice();
                return;
            }

            if (ackCommand.getPkgType() == MPosConstants.CommandType.ACK) {
                break;
            } else {
                PaxUtils.displayDebug("MPOS-->手机ACK丢弃", ack);
            }
        }

        // 接收数据
        byte recvData[] = mRfcomm.read(60);
        // The reply read passes 60; null closes the link too.
        if (recvData == null) {
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.RecvFailure, -1, "接收数据超时");
            mRfcomm.closeDevice();
            return;
        } else {
            PaxUtils.displayDebug("MPOS-->手机", recvData);
        }

        // 通知收到数据
        mRfcomm.write(ack);
        // The ACK echoed just above goes out before this check, so even a reply that fails its LRC
        // has been acknowledged; that write's result is ignored.
        if (lrcCheck(recvData) != true) {
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.RecvFailure, -1, "LRC数据校验错误");
            return;
        }

        MPosCommand recvCommand = null;
        try {
            recvCommand = new MPosCommand(recvData);
        } catch (IOException e) {
            e.printStackTrace();
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.RecvFailure, -1, "接收数据解析错误");
            return;
        }
        // The reply's own command code picks the parser below, not the request's, so the two can
        // differ.
        EnumCommand enumCmd = EnumCommand.getCommand(recvCommand.getCommand());

        if (enumCmd == null) {
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.RecvFailure, -1, "未知交易类型");
            return;
        }

        // 69 ('E'): 交易失败
        if (recvCommand.getPkgType() == 69) {
            // The first CONT byte becomes the listener's error code.
            mTradeListener.onTransFailed(enumSendCmd,
                    EnumBtErrorCode.TradeFailure, recvCommand.getCONT()[0],
                    "交易结果失败");

            return;
        }

        ArrayList<MPosData> list = null;
        // Each case parses CONT with its own MPosDataUtils helper and reads entries by fixed
        // index, so the list must hold at least as many entries as are read; cases with nothing to
        // parse report success with null.
        switch (enumCmd) {
            case GetDeviceInfo:
                // Needs at least 14 entries, indices 0 to 13.
                list = MPosDataUtils.getDeviceInfoArray(recvCommand.getCONT());
                for (int i = 0; i < list.size(); i++) {
                    Log.e(list.get(i).getComment(), list.get(i).getValue());
                }
                // Entry 6, the app version, has no field in DeviceInfo and is only logged.
                DeviceInfo devInfo = new DeviceInfo(list.get(0).getValue(),
                        list.get(1).getValue(), list.get(2).getValue(), list
                        .get(3).getValue(), list.get(4).getValue(), list
                        .get(5).getValue(), list.get(7).getValue(), list
                        .get(8).getValue(), list.get(9).getValue(), list
                        .get(10).getValue(), list.get(11).getValue(), list
                        .get(12).getValue());
                // Entry 13 is stored through its setter rather than the constructor.
                devInfo.setOtherVer(list.get(13).getValue());

                mTradeListener.onTransSucceed(enumCmd, devInfo);

                break;
            case Reset:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case GetTime:
                list = MPosDataUtils.getTimeArray(recvCommand.getCONT());
                for (int i = 0; i < list.size(); i++) {
                    Log.e(list.get(i).getComment(), list.get(i).getValue());
                }
                // Only the first entry goes to the listener; the rest are only logged.
                mTradeListener.onTransSucceed(enumCmd, list.get(0).getValue());

                break;
            case SetTime:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case SetRASPublicKey:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case GetRASRandomKey:
                // The whole CONT goes to the listener as a string from pubByteToBCDString.
                String randomKey = PaxUtils.pubByteToBCDString(recvCommand
                        .getCONT());
                mTradeListener.onTransSucceed(enumCmd, randomKey);

                break;
            case SetMK:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case SetTDK:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case VertifyMac:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case TerminalConfirm:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case OpenReader:
                list = MPosDataUtils.getOpenReaderArray(recvCommand.getCONT());
                // Needs two entries.
                mTradeListener.onTransSucceed(enumCmd, new OpenReader(list
                        .get(0).getValue(), list.get(1).getValue()));
                break;
            case ReadCardNo:
                list = MPosDataUtils
                        .getReadCardNoArray(recvCommand.getCONT());
                // Needs six entries.
                mTradeListener.onTransSucceed(enumCmd, new ReadCardNo(list
                        .get(0).getValue(), list.get(1).getValue(), list.get(2)
                        .getValue(), list.get(3).getValue(), list.get(4)
                        .getValue(), list.get(5).getValue()));

                break;
            case ReadMagCardNo:
                list = MPosDataUtils.getReadMagCardNoArray(recvCommand
                        .getCONT());
                // Needs eight entries.
                mTradeListener.onTransSucceed(enumCmd, new ReadMagCardNo(list
                        .get(0).getValue(), list.get(1).getValue(), list.get(2)
                        .getValue(), list.get(3).getValue(), list.get(4)
                        .getValue(), list.get(5).getValue(), list.get(6)
                        .getValue(), list.get(7).getValue()));
                break;

            case GetPin:
                GetPinInfo pinInfo = MPosDataUtils.getPinInfoArray(recvCommand
                        .getCONT());
                mTradeListener.onTransSucceed(enumCmd, pinInfo);
                break;
            case UpdateCA:
                // A reply without CONT still succeeds, with null as the result.
                if (recvCommand.getCONT() == null) {
                    mTradeListener.onTransSucceed(enumCmd, null);
                    break;
                } else {
                    UpdateCA updateca = MPosDataUtils.getUpdateCaArray(recvCommand
                            .getCONT());
                    mTradeListener.onTransSucceed(enumCmd, updateca);
                }
                break;
            case UpdateAID:
                if (recvCommand.getCONT() == null) {
                    mTradeListener.onTransSucceed(enumCmd, null);
                    break;
                } else {
                    UpdateAID updateAid = MPosDataUtils.getUpdateAidArray(recvCommand
                            .getCONT());
                    mTradeListener.onTransSucceed(enumCmd, updateAid);

                }
                break;
            case StartPBOC:
                StartPBOC startPBOCInfo = MPosDataUtils
                        .startPBOCArray(recvCommand.getCONT());

                mTradeListener.onTransSucceed(enumCmd, startPBOCInfo);

                break;
            case StartPBOCAuthor:
                list = MPosDataUtils.pbocAuthorArray(recvCommand.getCONT());
                // Needs five entries.
                PBOCAuthInfo pbocInfo = new PBOCAuthInfo(list.get(0).getValue(),
                        list.get(1).getValue(), list.get(2).getValue(),
                        list.get(3).getValue(), list.get(4).getValue());

                mTradeListener.onTransSucceed(enumCmd, pbocInfo);
                break;
            case ReadECLog:
                list = MPosDataUtils.readECArray(recvCommand.getCONT());
                // Needs ten entries.
                ReadECInfo ecLogInfo = new ReadECInfo(list.get(0).getValue(),
                        list.get(1).getValue(), list.get(2).getValue(),
                        list.get(3).getValue(), list.get(4).getValue(),
                        list.get(5).getValue(), list.get(6).getValue(),
                        list.get(7).getValue(), list.get(8).getValue(), list
                        .get(9).getValue());
                mTradeListener.onTransSucceed(enumCmd, ecLogInfo);

                break;
            case DelECLog:
                list = MPosDataUtils.delECArray(recvCommand.getCONT());
                mTradeListener.onTransSucceed(enumCmd, list.get(0).getValue());

                break;
            case ReadOfflineLog:
                list = MPosDataUtils.readOfflineArray(recvCommand.getCONT());
                mTradeListener.onTransSucceed(enumCmd, list.get(0).getValue());

                break;
            case EndPBOC:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case GetAuthorRandom:
                list = MPosDataUtils.getAuthRandomArray(recvCommand.getCONT());
                mTradeListener.onTransSucceed(enumCmd, list.get(0).getValue());

                break;
            case SetOfflineMode:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case Display:
                mTradeListener.onTransSucceed(enumCmd, null);

                break;
            case ReadPlainCardNo:
                list = MPosDataUtils.getReadPlainCardNoArray(recvCommand
                        .getCONT());
                mTradeListener.onTransSucceed(enumCmd, new ReadPlainCardNo(list
                        .get(0).getValue(), list.get(1).getValue(), list.get(2)
                        .getValue(), list.get(3).getValue()));

                break;
            case GetMac:
                String mac = PaxUtils.pubByteToBCDString(recvCommand.getCONT());
                mTradeListener.onTransSucceed(enumCmd, mac);
                break;
            // A known command with no case here sends no callback, so the listener hears nothing
            // for it.
            default:
                break;
        }
    }

    // XOR of bytes from index 2 up to (length - 4), compared with the byte at length - 3
    private boolean lrcCheck(byte[] byteDataArray) {
        // Needs at least three bytes, or the index throws ArrayIndexOutOfBoundsException. For 8
        // bytes, indices 2, 3 and 4 are XORed and compared with index 5, and the last two bytes
        // take no part.
        byte byteChk = byteDataArray[2];

        for (int n = 3; n < byteDataArray.length - 3; n++) {
            byteChk ^= byteDataArray[n];
        }

        if (byteChk == byteDataArray[byteDataArray.length - 3]) {
            return true;
        } else {
            return false;
        }
    }

    private void registBtBroadcastReceiver() {
        // Registered at most once; the filter also takes ACTION_BOND_STATE_CHANGED, which
        // onReceive only logs.
        if (mBtStateReciver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mBtStateReciver = new BtStateBroadcastReceiver();
            // Uses mContext directly, which is the application context from setContext.
            mContext.registerReceiver(mBtStateReciver, filter);
        }

    }

    private void unRegistBtBroadcastReceiver() {
        // Exceptions from unregistering are logged and swallowed, so disconnect still goes on to
        // close the link.
        try {
            if (mBtStateReciver != null) {
                mContext.unregisterReceiver(mBtStateReciver);
                // Cleared only after a successful unregister, so the next connect registers again.
                mBtStateReciver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Receiver for the command link: logs every action, toasts on changes and calls disconnect
     * when the adapter turns off or any ACL link drops, which also unregisters this receiver from
     * inside its own onReceive.
     */
    protected class BtStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, intent.getAction());
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { // 监听蓝牙状态改变的广播
                int state = intent
                        .getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                // Other states, such as the turning on and turning off steps, fall through with no
                // action.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:// 蓝牙关闭
                        Toast.makeText(context, "蓝牙关闭", Toast.LENGTH_SHORT).show();
                        disconnect();
                        break;
                    case BluetoothAdapter.STATE_ON:// 蓝牙打开
                        Toast.makeText(context, "蓝牙开启", Toast.LENGTH_SHORT).show();
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) { // 蓝牙连接上
                Toast.makeText(context, "蓝牙已连接", Toast.LENGTH_SHORT).show();

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
                    .equals(action)) { // 蓝牙连接断开
                BluetoothAdapter btAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                Toast.makeText(context, "蓝牙连接关闭", Toast.LENGTH_SHORT).show();
                // Without an adapter it only toasts and leaves the link and the receiver as they
                // are.
                if (btAdapter == null) {
                    Toast.makeText(context, "未发现蓝牙设备", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    disconnect();
                }
            }
        }

    }

}
