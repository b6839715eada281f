/*
 * Holds the provider authority, the table name, the derived content URI and the column names that
 * RongImLockUtil uses for its id-pair table. The _ID column comes from BaseColumns.
 */
package com.dortevex.xmj.rongim;

import android.net.Uri;
import android.provider.BaseColumns;

public class RongImMetaData implements BaseColumns {

    public static String AUTHORITY = "com.dortevex.xmj.rongimlock.provider";

    public static final String TABLE_NAME = "rongimlock";

    public static final Uri AUTHORITY_URI = Uri
            .parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            TABLE_NAME);

    public static final String XMJ_PUBLIC_ID = "xmj_public_id";
    public static final String FRIEND_ID = "friend_id";

}
