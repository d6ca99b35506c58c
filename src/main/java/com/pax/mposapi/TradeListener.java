/*
 * Callback contract for both protocols. MIS requests report through the int overloads, with
 * EnumTransCode codes and, on failure, EnumErrorCode values (ConnectionTest, MisRequestsTest). The
 * 55 AA commands report through the EnumCommand overloads, with a typed result bean or an
 * EnumBtErrorCode. ConnectionTest shows a null listener must not crash the library.
 */
package com.pax.mposapi;

import java.util.HashMap;

/**
 * Results of both kinds: the first three callbacks answer the MIS requests (downloadMainKey,
 * downloadWorkingKey, getTrans, getMac(byte[]), emvSecAuth) with EnumTransCode codes, the other
 * three answer the 55 AA commands with EnumCommand.
 */
public interface TradeListener {
	public void onProgress(int transCode,int ProgressCode,String msg);
	public void onTransSucceed(int transCode, HashMap<String, String> params);
	public void onTransFailed(int transCode,int ErrorCode, String msg);

	/**
	 * 交易流程通知
	 * @param nCommand
	 * @param nStep
	 * @param info 参数，不同的命令的参数不同，具体参数请参考具体命令的返回字段
	 */
	void onProgress(EnumCommand nCommand, int nStep, String info);

	/**
	 * 交易成功应答
	 * @param result
	 * @param bean
	 */
	<T> void onTransSucceed(EnumCommand result, T bean);
	
	/**
	 * 交易失败应答
	 * @param result
	 * @param errCode
	 * @param nErrCode
	 * @param info
	 */
	void onTransFailed(EnumCommand result, EnumBtErrorCode errCode, int nErrCode, String info);
}
