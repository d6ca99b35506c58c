/*
 * Mutable result bean filled only through its setters. Nothing ties ridNum to the size of rid, and
 * both stay 0 or null until set.
 */
package com.pax.mposapi;

import java.util.ArrayList;

/**
 * 获取所有的CA公钥索引
 * 返回：
 * ridNum	Int:1	返回公钥条数
 * rid	Array	返回所有有效的RID
 */
public class UpdateCA {
	/**
	 * 返回公钥条数
	 */
	private int ridNum;
	/**
	 * 返回所有有效的RID
	 */
	private ArrayList<String> rid;
	
	public int getRidNum() {
		return ridNum;
	}
	public void setRidNum(int ridNum) {
		this.ridNum = ridNum;
	}
	public ArrayList<String> getRid() {
		return rid;
	}
	public void setRid(ArrayList<String> rid) {
		this.rid = rid;
	}
}
