/*
 * Shows the cabinet factory-release records stored in a content provider as a numbered list. It
 * also lets the user search by a seven-character SN, clear all records, or export them to a
 * spreadsheet on external storage. Rows are read into mItems as JSONObjects with keys sn, user and
 * time, which the adapter renders; each reload clears mItems first and ends with
 * notifyDataSetChanged. The toolbar's right button opens an action sheet, and each of its two
 * items asks for confirmation before clearing or exporting. The export is handed to
 * runOnBackgroundThread behind a progress dialog, which it dismisses through runOnUiThread once
 * the file is written.
 */
package com.dortevex.xmj.cabinet;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.util.ExcelUtil;
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CabinetOutFactoryHistoryActivity extends BaseActivity implements View.OnClickListener {
    private EditText mSnEditText;
    private RelativeLayout mSearchIconRelativeLayout;
    private ListView mListView;

    /**
     * Shared by the search, the full load and the adapter. Each entry holds the raw column strings
     * from the provider, and the time is parsed as milliseconds only when a row is drawn.
     */
    private List<JSONObject> mItems = new ArrayList<>();

    /**
     * Both dialogs are kept as fields so onDestroy can dismiss whichever one is still showing.
     */
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;

    /**
     * Used by the list rows on the UI thread; the export uses its own instance with the same
     * pattern. It keeps month, day and time to the second but no year.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle("出厂记录");
        setContentView(R.layout.activity_cabinet_out_factory_history);

        setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);

        mSnEditText = (EditText) findViewById(R.id.snEditText);

        mSearchIconRelativeLayout = (RelativeLayout) findViewById(R.id.searchIconRelativeLayout);

        mListView = (ListView) findViewById(R.id.boxListView);

        mSearchIconRelativeLayout.setOnClickListener(this);

        mListView.setAdapter(mAdapter);

        // Fills the list with every stored record as soon as the screen is built.
        getItems();
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);

        showFactoryBoxMemu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here stops a dialog that is still open, such as the export's progress dialog,
        // from outliving the activity's window.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }

        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.searchIconRelativeLayout) {
            try {
                String str = mSnEditText.getText().toString().trim();

                // Only a trimmed entry of exactly seven characters is searched. For example, "
                // AB12345 " trims to seven characters and passes, while an empty box or a
                // six-character entry shows the toast and leaves the current list as it is.
                if (TextUtils.isEmpty(str) || str == null || str.length() != 7) {
                    Toast.makeText(getApplication(), "请输入SN或者正确的SN号", Toast.LENGTH_SHORT).show();
                } else {
                    mItems.clear();

                    // Matches rows whose JID equals the entry. Because of moveToFirst, only the
                    // first match is shown even if several rows share the SN, and no match leaves
                    // the list empty.
                    Cursor cursor = getContentResolver().query(CabinetOutMetaData.CONTENT_URI, null, CabinetOutMetaData.JID + "=?", new String[]{str}, null);

                    if (cursor.moveToFirst()) {
                        JSONObject object = new JSONObject();

                        object.put("sn", cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.JID)));
                        object.put("user", cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.OUT_USER)));
                        object.put("time", cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.OUT_TIME)));

                        mItems.add(object);
                    }

                    cursor.close();

                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the field with a new progress dialog on each call, so disDialog dismisses only the
     * latest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);

        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Exceptions, including a null dialog, are logged instead of thrown.
     */
    private void disDialog() {
        try {
            mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until showDialog has created a dialog.
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * Changes the text only while the dialog is on screen.
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Loads every row in the provider's default order. Runs from onCreate and after clearing.
     */
    private void getItems() {
        try {
            mItems.clear();

            Cursor cursor = getContentResolver().query(CabinetOutMetaData.CONTENT_URI, null, null, null, null);

            // Each row becomes one JSONObject. A null column makes put drop that key, so optString
            // later yields an empty string.
            while (cursor.moveToNext()) {
                JSONObject object = new JSONObject();

                object.put("sn", cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.JID)));
                object.put("user", cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.OUT_USER)));
                object.put("time", cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.OUT_TIME)));

                mItems.add(object);
            }

            cursor.close();

            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both menu actions go through a confirmation dialog rather than acting on the tap.
     */
    private void showFactoryBoxMemu() {
        ActionSheet actionSheet = new ActionSheet(this);

        actionSheet.addMenuItem("清除数据", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearOutBoxMsgDialog("是否清除小魔柜出厂数据", "清除数据");
            }
        });

        actionSheet.addMenuItem("导出表格", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOutExcelMsgDialog("是否导出小魔柜出厂数据", "导出表格");
            }
        });

        actionSheet.show();
    }

    private void outExcelFactoryDevice() {
        // The export folder is XMJ at the root of external storage, and mkdirs creates it and any
        // missing parents on the first export.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XMJ";

        File file = new File(dir);

        if (!file.exists()) {
            file.mkdirs();
        }

        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
        // The file and sheet names both start with the export moment in MM-dd HH:mm:ss form, with
        // no year, followed by the fixed table label.
        String fileName = "/" + format.format(System.currentTimeMillis()) + "小魔柜出厂表.xls";
        String sheetName = "" + format.format(System.currentTimeMillis()) + "小魔柜出厂表";

        // Header row: SN, releasing user, release time.
        String[] title = {"SN", "出厂人", "出厂时间"};

        List<JSONObject> items = new ArrayList<>();

        try {
            Cursor cursor = getContentResolver().query(CabinetOutMetaData.CONTENT_URI, null, null, null, null);

            while (cursor.moveToNext()) {
                JSONObject object = new JSONObject();

                String sn = cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.JID));
                String user = cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.OUT_USER));
                String time = cursor.getString(cursor.getColumnIndex(CabinetOutMetaData.OUT_TIME));

                // Null values are replaced so every row gets all three keys. A null time becomes
                // 0, which formats as the epoch start in the device's time zone.
                if (sn == null) {
                    sn = "null";
                }

                if (user == null) {
                    user = "null";
                }

                if (time == null) {
                    time = "0";
                }

                object.put("sn", sn);
                object.put("user", user);
                // Unlike the list, the export stores the already formatted time. A non-numeric
                // time throws here and ends the loop, and the rows gathered before it are still
                // passed on.
                object.put("time", format.format(Long.valueOf(time)));

                items.add(object);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String filePath = dir + fileName;

        // If the query fails, items stays empty and no data rows are handed to the writer.
        ExcelUtil.initExcel(filePath, title, sheetName);

        ExcelUtil.writeCabinetObjListToExcel(items, filePath, this);

        // This method is run through runOnBackgroundThread, so the progress dialog is dismissed by
        // posting back to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        });
    }

    private void showOutExcelMsgDialog(String title, String msg) {
        mMsgTipDialog = new MsgTipDialog(this, title, msg, "取消", "确定", 0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String editText) {
                dialog.dismiss();

                // The progress dialog appears before the work is handed off, and
                // outExcelFactoryDevice dismisses it when it finishes.
                showDialog("正在导出设备");

                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        outExcelFactoryDevice();
                    }
                });
            }
        });

        mMsgTipDialog.show();
    }

    private void showClearOutBoxMsgDialog(String title, String msg) {
        mMsgTipDialog = new MsgTipDialog(this, title, msg, "取消", "确定", 0xff3e95ea, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String editText) {
                dialog.dismiss();

                // A null selection deletes every row in the table. getItems then queries again, so
                // the list shows whatever remains, normally nothing.
                getContentResolver().delete(CabinetOutMetaData.CONTENT_URI, null, null);

                getItems();

                Toast.makeText(getApplication(), "清除成功", Toast.LENGTH_SHORT).show();
            }
        });

        mMsgTipDialog.show();
    }

    /**
     * Caches a row's text views in its tag; phoneTextView shows the releasing user.
     */
    class ViewHolder {
        TextView numTextView;
        TextView snTextView;
        TextView timeTextView;
        TextView phoneTextView;
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, because the entries in mItems carry no id of their
            // own.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;

            // Recycled rows reuse the holder stored in their tag, which avoids calling
            // findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.item_cabinet_out_factory_history, null);

                holder.numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.phoneTextView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject object = mItems.get(i);

                // Positions are 1-based and padded to two digits below ten: i=0 shows 01, i=8
                // shows 09 and i=9 shows 10.
                if (i < 9) {
                    holder.numTextView.setText("0" + (i + 1));
                } else {
                    holder.numTextView.setText((i + 1) + "");
                }

                holder.snTextView.setText(object.optString("sn"));
                // A missing or non-numeric time makes Long.valueOf throw, and the catch logs it.
                holder.timeTextView.setText(mFormat.format(Long.valueOf(object.optString("time"))));
                holder.phoneTextView.setText(object.optString("user"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    };
}
