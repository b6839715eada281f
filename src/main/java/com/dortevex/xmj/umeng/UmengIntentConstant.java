/*
 * Defines public string constants whose values are the package namespace followed by the
 * constant's own name, so each key stays distinct from keys of other apps.
 */
package com.dortevex.xmj.umeng;

/**
 * <p>推送service传给外部的intent相关常量 </p>
 */
public class UmengIntentConstant {

	/**
	 * A general-purpose key, kept apart from the order-specific and status-specific groups below.
	 */
	public static final String EXTRA_DATA = "com.dortevex.xmj.EXTRA_DATA";

	/**
	 * Keys for order details, red envelopes, investor profit and status updates.
	 */
	public static final String EXTRA_ORDER_ID = "com.dortevex.xmj.EXTRA_ORDER_ID";
	public static final String EXTRA_ORDER_STATUS = "com.dortevex.xmj.EXTRA_ORDER_STATUS";
	public static final String EXTRA_ORDER_DATA = "com.dortevex.xmj.EXTRA_ORDER_DATA";
	public static final String EXTRA_REDENVELOPE_JSON = "com.dortevex.xmj.EXTRA_REDENVELOPE_JSON";
	public static final String EXTRA_INVESTOR_PROFIT = "com.dortevex.xmj.EXTRA_INVESTOR_PROFIT";
	public static final String EXTRA_FINISH_ORDER = "com.dortevex.xmj.EXTRA_FINISH_ORDER";
	/**
	 * The value repeats the constant's spelling exactly, and any sender and receiver must agree on
	 * this exact string, so the value cannot be renamed on one side only.
	 */
	public static final String EXTRA_UPDATA_STAUS = "com.dortevex.xmj.EXTRA_UPDATA_STAUS";
	public static final String EXTRA_TRANSFER_REDENVELOPE = "com.dortevex.xmj.EXTRA_TRANSFER_REDENVELOPE";
	public static final String EXTRA_ORDER_JSON = "com.dortevex.xmj.EXTRA_ORDER_JSON";



	/**
	 * Keys for device status values: battery, lock, MAC, parking and error.
	 */
	public static final String EXTRA_STATUS_BATTERY = "com.dortevex.xmj.EXTRA_STATUS_BATTERY";
	public static final String EXTRA_STATUS_LOCK = "com.dortevex.xmj.EXTRA_STATUS_LOCK";
	public static final String EXTRA_STATUS_DATA = "com.dortevex.xmj.EXTRA_STATUS_DATA";
	public static final String EXTRA_STATUS_MAC = "com.dortevex.xmj.EXTRA_STATUS_MAC";
	public static final String EXTRA_STATUS_HAS_PARKING_CAR = "com.dortevex.xmj.EXTRA_STATUS_HAS_PARKING_CAR";
	public static final String EXTRA_STATUS_ERROR = "com.dortevex.xmj.EXTRA_STATUS_ERROR";
}
