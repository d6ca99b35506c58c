/*
 * Holds a count and a list of AID strings exactly as a caller sets them.
 */
package com.pax.mposapi;

import java.util.ArrayList;

/**
 * 获取所有的AID和RID索引
 * 返回：
 * aidNum	Int:1	返回AID个数
 * aid	Array:32A	返回所有有效的AID和RID
 */
public class UpdateAID {
	/**
	 * 返回AID个数
	 */
	private int aidNum;
	/**
	 * 返回所有有效的AID和RID 每项100H
	 */
	private ArrayList<String> aid;
	
	public int getAidNum() {
		return aidNum;
	}
	/**
	 * Not tied to aid: nothing keeps aidNum equal to the list size, and aid stays null until set.
	 */
	public void setAidNum(int aidNum) {
		this.aidNum = aidNum;
	}
	public ArrayList<String> getAid() {
		return aid;
	}
	public void setAid(ArrayList<String> aid) {
		this.aid = aid;
	}
}
