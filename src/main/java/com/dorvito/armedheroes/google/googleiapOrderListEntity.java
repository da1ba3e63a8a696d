/*
 * Holds five string fields of an order, each with an unchecked getter and setter. The time field's
 * setter is setiaptime, while its getter is gettime.
 */
package com.dorvito.armedheroes.google;

/**
 * One Google Play order as stored in the orderlist table.
 */
public class googleiapOrderListEntity {
	private String mOrgin;
	private String mSin;
	private String mOrder;
	private String mTime;
	private String mType;

	public String getorgin() {
		return mOrgin;
	}

	public void setorgin(String orgin) {
		mOrgin = orgin;
	}

	public String getsin() {
		return mSin;
	}

	public void setsin(String sin) {
		mSin = sin;
	}

	public String getorder() {
		return mOrder;
	}

	public void setorder(String order) {
		mOrder = order;
	}

	public String gettime() {
		return mTime;
	}

	public void setiaptime(String time) {
		mTime = time;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}
}
