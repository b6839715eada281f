/*
 * Defines fixed string constants that code elsewhere refers to by name, so every place that writes
 * or reads a given key or action uses exactly the same text.
 */
package com.dortevex.life.core;

public class IntentConstant {

	/**
	 * Each value here is matched as an exact, case-sensitive string, so changing any one of them
	 * breaks code compiled or stored against the old text. All values in the class are distinct,
	 * so two constants never collide on one key.
	 */
	public static final String EXTRA_PAY_TYPE = "com.dortevex.EXTRA_PAY_TYPE";

	public static final String EXTRA_PAY_MONEY = "com.dortevex.EXTRA_PAY_MONEY";

	public static final String EXTRA_VERIFY_CODE = "com.dortevex.EXTRA_VERIFY_CODE";

	public static final String EXTRA_SCAN = "com.dortevex.EXTRA_SCAN";

	public static final String EXTRA_WEXIN_ID = "com.dortevex.EXTRA_WEXIN_ID";

	public static final String EXTRA_PRODUCT_ID = "com.dortevex.EXTRA_PRODUCT_ID";

	public static final String EXTRA_HAS_OPERATOR = "com.dortevex.EXTRA_HAS_OPERATOR";

	public static final String EXTRA_HAS_OFFLINE = "com.dortevex.EXTRA_HAS_OFFLINE";

	public static final String EXTRA_HIDEN = "com.dortevex.EXTRA_HIDEN";
	
	public static final String EXTRA_SMARTCONFIG_TIP = "com.dortevex.EXTRA_SMARTCONFIG_TIP";
	
	public static final String EXTRA_SMARTCONFIG_VER = "com.dortevex.EXTRA_SMARTCONFIG_VER";

	public static final String EXTRA_ACTION_SOURCE = "com.dortevex.EXTRA_ACTION_SOURCE";
	
	public static final String EXTRA_ACTION_REGISTER = "com.dortevex.EXTRA_ACTION_REGISTER";
	
	public static final String EXTRA_ACTION_EDIT = "com.dortevex.EXTRA_ACTION_EDIT";
	
	public static final String EXTRA_ACTION_ADD = "com.dortevex.EXTRA_ACTION_ADD";

	/**
	 * The SSID-related keys here, the access-point keys and EXTRA_AP_SSID all have different
	 * values, so they can sit side by side without overwriting each other.
	 */
	public static final String EXTRA_SSID = "com.dortevex.EXTRA_SSID";

	public static final String EXTRA_BSSID = "com.dortevex.EXTRA_BSSID";

	public static final String EXTRA_CAR_ID = "com.dortevex.EXTRA_CAR_ID";

	public static final String EXTRA_PARKING_LOTID = "com.dortevex.EXTRA_PARKING_LOTID";

	public static final String EXTRA_PROPERTY_INFO = "com.dortevex.EXTRA_PROPERTY_INFO";

	public static final String EXTRA_PARKING_ID = "com.dortevex.EXTRA_PARKING_ID";

	public static final String EXTRA_END_HOUR = "com.dortevex.EXTRA_END_HOUR";

	public static final String EXTRA_AREA_TYPE = "com.dortevex.EXTRA_AREA_TYPE";

	public static final String EXTRA_ADDRESS = "com.dortevex.EXTRA_ADDRESS";

	public static final String EXTRA_ICON = "com.dortevex.EXTRA_ICON";

	public static final String EXTRA_MODEL = "com.dortevex.EXTRA_MODEL";

	public static final String EXTRA_HOST = "com.dortevex.EXTRA_HOST";

	public static final String EXTRA_PORT = "com.dortevex.EXTRA_PORT";

	public static final String EXTRA_JID = "com.dortevex.EXTRA_JID";

	public static final String EXTRA_SCENE = "com.dortevex.EXTRA_SCENE";

	public static final String EXTRA_ID = "com.dortevex.EXTRA_ID";

	public static final String EXTRA_WIFI = "com.dortevex.EXTRA_WIFI";

	public static final String EXTRA_PASSWORD = "com.dortevex.EXTRA_PASSWORD";

	public static final String EXTRA_GROUP = "com.dortevex.EXTRA_GROUP";

	public static final String EXTRA_DOOR_USER_TYPE = "com.amartline.EXTRA_DOOR_USER_TYPE";

	public static final String EXTRA_LATITUDE = "com.dortevex.EXTRA_LATITUDE";

	public static final String EXTRA_LONGITDUE = "com.dortevex.EXTRA_LONGITDUE";

	public static final String EXTRA_SERVICE = "com.dortevex.EXTRA_SERVICE";

	public static final String EXTRA_TYPE = "com.dortevex.EXTRA_TYPE";

	public static final String EXTRA_AREA = "com.dortevex.EXTRA_AREA";

	public static final String EXTRA_CITY = "com.dortevex.EXTRA_CITY";

	public static final String EXTRA_PROVINCE = "com.dortevex.EXTRA_PROVINCE";

	public static final String EXTRA_GROUP_ID = "com.dortevex.EXTRA_GROUP_ID";

	public static final String EXTRA_COUNTY = "com.dortevex.EXTRA_COUNTY";

	public static final String EXTRA_STREET = "com,dortevex.EXTRA_STREET";

	public static final String EXTRA_TITLE = "com.dortevex.EXTRA_TITLE";

	public static final String EXTRA_ORDER_ID = "com.dortevex.EXTRA_ORDER_ID";

	public static final String EXTRA_ORDER_INFO = "com.dortevex.EXTRA_ORDER_INFO";

	public static final String EXTRA_MAP_ID = "com.dortevex.EXTRA_MAP_ID";

	public static final String EXTRA_SERIAL_NO = "com.dortevex.EXTRA_SERIAL_NO";

	public static final String EXTRA_MAC = "com.dortevex.EXTRA_MAC";

	public static final String EXTRA_AP_SSID = "com.dortevex.EXTRA_AP_SSID";

	public static final String EXTRA_XMPP_ID = "com.dortevex.EXTRA_XMPP_ID";

	public static final String EXTRA_NAME = "com.dortevex.EXTRA_NAME";

	public static final String EXTRA_VALUE = "com.dortevex.EXTRA_VALUE";

	public static final String EXTRA_BLUETOOTH_DEVICE = "com.dortevex.EXTRA_BLUETOOTH_DEVICE";

	public static final String EXTRA_ACCESSPOINT_SSID = "com.dortevex.EXTRA_ACCESSPOINT_SSID";

	public static final String EXTRA_ACCESSPOINT_BSSID = "com.dortevex.EXTRA_ACCESSPOINT_BSSID";

	public static final String EXTRA_ACCESSPOINT_PASSWORD = "com.dortevex.EXTRA_ACCESSPOINT_PASSWORD";

	public static final String EXTRA_ADD_BLUETOOTH_TYPE = "com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE";

	public static final String EXTRA_SMARTCONFIG = "com.dortevex.EXTRA_SMARTCONFIG";

	public static final String EXTRA_SCENCE_TYPE = "com.dortevex.EXTRA_SCENCE_TYPE";

	/**
	 * Unlike the keys above, this value has neither the EXTRA_ prefix in its name nor the EXTRA_
	 * form in its text.
	 */
	public static final String GCM_TOKEN = "com.dortevex.gcm.token";

	/**
	 * The ACTION_ values below share the "com.dortevex.life." prefix, which keeps them distinct
	 * from the EXTRA_ keys above.
	 */
	public static final String ACTION_NETWORK_RECONNECTION = "com.dortevex.life.ACTION_NETWORK_RECONNECTION";

	public static final String ACTION_KEEP_ALIVE = "com.dortevex.life.intent.KEEP_ALIVE";

	public static final String ACTION_NETWORK_CONNECTION_SUCCESSFUL = "com.dortevex.life.ACTION_NETWORK_CONNECTION_SUCCESSFUL";

	public static final String ACTION_REMOVE_LUNCHERNO = "com.dortevex.life.ACTION_REMOVE_LUNCHERNO";

	public static final String ACTION_CONDITION_CONFLICT = "com.dortevex.life.ACTION_CONDITION_CONFLICT";

	public static final String ACTION_CONDITION_CONNECTFAIL = "com.dortevex.life.ACTION_CONDITION_CONNECTFAIL";
}
