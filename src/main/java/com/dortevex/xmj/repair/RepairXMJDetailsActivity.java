/*
 * Shows the stored repair record of one device. onCreate reads the JID extra, and initView uses
 * the content resolver to look up the repair_device row whose jid equals it. It then fills in the
 * serial, the in and out times, the in and out users and the out flag, formatting times with
 * mFormat as year-month-day hour:minute. If no row matches, the views keep their layout text.
 */
package com.dortevex.xmj.repair;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.text.SimpleDateFormat;

public class RepairXMJDetailsActivity extends BaseActivity {

    private TextView mSnTextView;
    private TextView mIntTimeTextView;
    private TextView mOutTimeTextView;
    private TextView mInUserTextView;
    private TextView mOutUserTextView;
    private TextView mIsOutTextView;

    private String mSn;

    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_xmj_details);
        setToolBarTitle("小魔夹入库详情");
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mIntTimeTextView = (TextView) findViewById(R.id.intTimeTextView);
        mOutTimeTextView = (TextView) findViewById(R.id.outTimeTextView);
        mInUserTextView = (TextView) findViewById(R.id.inUserTextView);
        mOutUserTextView = (TextView) findViewById(R.id.outUserTextView);
        mIsOutTextView = (TextView) findViewById(R.id.isOutTextView);

        mSn = getIntent().getStringExtra("com.dortevex.EXTRA_JID");

        initView();
    }

    private void initView() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(RepairDeviceMetaData.CONTENT_URI,
                    null, RepairDeviceMetaData.JID + "=?", new String[]{mSn}, null);
            // jid is UNIQUE in the table, so at most one row can match.
            if (cursor.moveToFirst()) {
                mSnTextView.setText(mSn);
                String intTime = cursor.getString(cursor.getColumnIndex(RepairDeviceMetaData.IN_TIME));
                // Skips both SQL NULL and the literal text "null"; a value such as "1500000000000"
                // is parsed by Long.valueOf and then formatted.
                if (intTime != null && !intTime.equalsIgnoreCase("null")) {
                    // Non-numeric text makes Long.valueOf throw; the catch logs it, and the views
                    // after this one stay unfilled.
                    mIntTimeTextView.setText(mFormat.format(Long.valueOf(intTime)).toString());
                } else {
                    mIntTimeTextView.setText("暂无");
                }
                String outTime = cursor.getString(cursor.getColumnIndex(RepairDeviceMetaData.OUT_TIME));
                if (outTime != null && !outTime.equalsIgnoreCase("null")) {
                    mOutTimeTextView.setText(mFormat.format(Long.valueOf(outTime)).toString());
                } else {
                    mOutTimeTextView.setText("暂无");
                }
                mInUserTextView.setText(cursor.getString(cursor.getColumnIndex(RepairDeviceMetaData.IN_USER)));
                mOutUserTextView.setText(cursor.getString(cursor.getColumnIndex(RepairDeviceMetaData.OUT_USER)));
                // Only 1 shows yes; any other value shows no.
                String isOut = cursor.getInt(cursor.getColumnIndex(RepairDeviceMetaData.IS_OUT)) == 1 ? "是" : "否";
                mIsOutTextView.setText(isOut);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also covers a null cursor from query, which makes moveToFirst throw into the catch
            // before this runs.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
