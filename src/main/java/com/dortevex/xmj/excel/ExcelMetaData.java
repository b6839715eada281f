/*
 * Names the columns, table and content URIs of the excel content provider; AUTHORITY is not final,
 * so the two URIs keep whatever value it held when the class was initialised.
 */
package com.dortevex.xmj.excel;

import android.net.Uri;
import android.provider.BaseColumns;

public class ExcelMetaData implements BaseColumns{

    public static final String JID = "jid";
    public static final String CODE = "code";
    public static final String PASSWORD = "password";
    public static final String MAC = "mac";
    public static final String TABLE_NAME = "excel";
    public static String AUTHORITY = "com.dortevex.xmj.excel.provider";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
}
