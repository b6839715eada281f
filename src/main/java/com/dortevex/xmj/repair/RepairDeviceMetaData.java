/*
 * Names shared by the repair-device content provider and its clients: the authority, the content
 * URI of the repair_device table and that table's column names, with _ID coming from BaseColumns.
 */
package com.dortevex.xmj.repair;

import android.net.Uri;
import android.provider.BaseColumns;

public class RepairDeviceMetaData implements BaseColumns {

    public static String AUTHORITY = "com.dortevex.xmj.repair.device.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "repair_device";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    public static final String JID = "jid";
    public static final String SN = "sn";
    public static final String IN_TIME = "in_time";
    public static final String OUT_TIME = "out_time";
    public static final String BOX_ID = "box_id";
    public static final String IN_USER = "in_user";
    public static final String OUT_USER = "out_user";
    public static final String DEVICE_TYPE = "device_type";
    public static final String XMJ_NUM = "xmj_num";
    public static final String IS_OUT = "is_out";
    public static final String CITY = "city";
    public static final String INVESTOR_NAME = "inveator_name";
}
