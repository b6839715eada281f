/*
 * Names the table, columns and content URIs of the factory-release records that the history screen
 * queries, deletes and exports.
 */
package com.dortevex.xmj.cabinet;

import android.net.Uri;
import android.provider.BaseColumns;

public class CabinetOutMetaData implements BaseColumns {
    public static final String TABLE_NAME = "cabinet_out";

    public static String AUTHORITY = "com.dortevex.xmj.cabinet.out.provider";

    public static final String JID = "jid";
    public static final String OUT_USER = "out_user";
    public static final String OUT_TIME = "out_time";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Built by appending the table name as a path segment to the authority URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
}
