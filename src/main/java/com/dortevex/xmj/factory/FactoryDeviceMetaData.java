/*
 * Names the content URI, the factory_device table and its column keys, shared by the schema in
 * FactoryDeviceProvider and by any code that queries it; _ID comes from BaseColumns.
 */
package com.dortevex.xmj.factory;

import android.net.Uri;
import android.provider.BaseColumns;

public class FactoryDeviceMetaData implements BaseColumns {

	public static String AUTHORITY = "com.dortevex.xmj.factory.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final String TABLE_NAME = "factory_device";
	public static final Uri CONTENT_URI= Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	
	public static final String SN = "sn";
	public static final String JID = "jid";
	public static final String OUT_NUM = "out_num";
	public static final String OUT_TIME = "out_time";
	public static final String OUT_NAME = "out_name";
	public static final String OUT_SN = "out_sn";
}
