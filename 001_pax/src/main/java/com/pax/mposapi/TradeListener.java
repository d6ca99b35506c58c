package com.pax.mposapi;

import java.util.HashMap;

public interface TradeListener {
	public void onProgress(int transCode,int ProgressCode,String msg);
	public void onTransSucceed(int transCode, HashMap<String, String> params);
	public void onTransFailed(int transCode,int ErrorCode, String msg);
}
