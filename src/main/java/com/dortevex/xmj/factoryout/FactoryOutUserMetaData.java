/*
 * Constants for one content-provider table: its authority, its content URI (the authority plus the
 * table name) and its column names; BaseColumns adds _ID and _COUNT.
 */
package com.dortevex.xmj.factoryout;

import android.net.Uri;
import android.provider.BaseColumns;

public class FactoryOutUserMetaData implements BaseColumns {
    public static String AUTHORITY = "com.dortevex.xmj.outuser.provider";
    /**
     * Built once at class initialisation, so assigning the non-final AUTHORITY afterwards changes
     * neither URI.
     */
    public static final Uri AUTHORITY_URI = Uri
            .parse("content://" + AUTHORITY);

    public static final String TABLE_NAME = "factory_out_user";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String JID = "jid";
    public static final String OUT_TIME = "out_time";
    public static final String IS_CHECK = "is_check";
    public static final String XMJ_NUM = "xmj_num";

    public static final String NORMEL_USER = "13000000000";

}
