/*
 * Lets a user register a packing box, either by scanning a QR code or by typing a box number and
 * SN, and saves it through the factory box provider. Both paths fill mJid and mSn and then call
 * addFactoryBoxDevice. That method updates an existing row with the same JID or inserts a new one,
 * then closes the screen.
 */
package com.dortevex.xmj.factory;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.text.SimpleDateFormat;

public class AddFactoryBoxActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the scanner; onActivityResult only handles this value.
     */
    private final static int REQUEST_MAC_CODE = 880;
    private EditText mNameEditText;
    private EditText mMacEditText;
    private RelativeLayout mScanRelativeLayout;
    private Button mAddButton;
    /**
     * Month-day and time with no year; used for OUT_TIME.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    private String mJid;
    private String mSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("添加装箱");
        setContentView(R.layout.activity_add_factory_box);

        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mMacEditText = (EditText) findViewById(R.id.macEditText);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mAddButton = (Button) findViewById(R.id.addButton);

        mScanRelativeLayout.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // A cancelled scan returns before data is read, since data may then be null.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_MAC_CODE: {
                String result = data.getStringExtra("result");
                try {
                    // Segments are split on "/": the first is the JID, the second the SN, the
                    // second-to-last the group. For "a/b/c/d" that gives JID a, SN b, group c; a
                    // code with fewer than two segments throws and shows the bad-code toast.
                    String[] result_split = result.split("/");
                    mJid = result_split[0];
                    mSn = result_split[1];
                    String type = result_split[result_split.length - 1];
                    String group_name = result_split[result_split.length - 2];
                    // Codes whose group is shop are rejected; any other code fills both fields and
                    // is saved at once, without pressing add.
                    if (group_name.equalsIgnoreCase("shop")){
                        Toast.makeText(getApplication(), "请扫描箱子二维码", Toast.LENGTH_SHORT).show();
                    }else {
                        mNameEditText.setText(mJid);
                        mMacEditText.setText(mSn);
                        addFactoryBoxDevice();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanRelativeLayout: {
                startActivityForResult(new Intent(AddFactoryBoxActivity.this, ScanQRActivity.class),
                        REQUEST_MAC_CODE);
                break;
            }
            case R.id.addButton: {
                // Both fields are trimmed and must be non-empty; an empty one stops with a toast
                // before anything is saved.
                String jid = mNameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(jid)) {
                    Toast.makeText(getApplication(), "请输入箱号", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    mJid = jid;
                }
                String sn = mMacEditText.getText().toString().trim();
                if (TextUtils.isEmpty(sn)) {
                    Toast.makeText(getApplication(), "请输入SN", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    mSn = sn;
                }
                addFactoryBoxDevice();
                break;
            }
        }
    }


    /**
     * Upsert keyed on JID, with OUT_NUM set to the JID itself, which the list screen later uses as
     * the delete key. Only new rows get JID, XMJ_NUM "0" and IS_CHECK false, so an update keeps
     * the old count and check state.
     */
    private void addFactoryBoxDevice() {
        ContentValues values = new ContentValues();
        values.put(FactoryBoxMetaData.SN, mSn);
        values.put(FactoryBoxMetaData.OUT_TIME, mFormat.format(System.currentTimeMillis()));
        values.put(FactoryBoxMetaData.OUT_NUM, mJid);
        if (hasOutHas(mJid)) {
            getContentResolver().update(FactoryBoxMetaData.CONTENT_URI, values, FactoryBoxMetaData.JID + "=?", new String[]{mJid});
        } else {
            values.put(FactoryBoxMetaData.JID, mJid);
            values.put(FactoryBoxMetaData.XMJ_NUM, "0");
            values.put(FactoryBoxMetaData.IS_CHECK, false);
            getContentResolver().insert(FactoryBoxMetaData.CONTENT_URI, values);
        }
        Toast.makeText(getApplication(), "添加成功", Toast.LENGTH_SHORT).show();
        // Closing returns to the box list, which reloads in onResume.
        finish();
    }

    /**
     * True when any factory box row has this JID; the cursor is closed before returning.
     */
    private boolean hasOutHas(String code) {
        Cursor cursor = getContentResolver().query(FactoryBoxMetaData.CONTENT_URI, null, FactoryBoxMetaData.JID + "=?", new String[]{code}, null);
        boolean state = cursor.moveToFirst();
        cursor.close();
        return state;
    }

}
