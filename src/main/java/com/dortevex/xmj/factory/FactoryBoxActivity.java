/*
 * Shows every packing box stored in the factory box provider as a grid, with search by SN, add,
 * open and delete actions. getBoxDevice reloads the whole table into mDevices as JSON objects on
 * each resume and after a delete, while the search button replaces mDevices with the first row
 * matching the typed SN; both refresh the shared adapter and the count in the title. Tapping a box
 * opens FactoryBoxDeviceActivity with the row as a JSON string, and a long press asks for
 * confirmation before deleting the box and its device rows.
 */
package com.dortevex.xmj.factory;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FactoryBoxActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private GridView mBoxGridView;
    private RelativeLayout mAddRelativeLayout;
    /**
     * Backing list of mAdapter; every entry holds the keys JID, OUT_NUM, OUT_TIME, SN, XMJ_NUM and
     * IS_CHECK read from one row.
     */
    List<JSONObject> mDevices = new ArrayList<>();
    private LinearLayout mTipLinearLayout;
    private RelativeLayout mCloseRelativeLayout;
    /**
     * Created on the UI thread, so posted runnables run there and may update views.
     */
    private Handler mHandler = new Handler();
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;
    private RelativeLayout mSearchRelativeLayout;
    private RelativeLayout mSearchIconRelativeLayout;
    private String mSearchJid;
    private EditText mSearchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("包装箱");
        setContentView(R.layout.activity_factory_box);

        mBoxGridView = (GridView) findViewById(R.id.boxGridView);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mTipLinearLayout = (LinearLayout) findViewById(R.id.tipLinearLayout);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mSearchIconRelativeLayout = (RelativeLayout) findViewById(R.id.searchIconRelativeLayout);
        mSearchEditText = (EditText) findViewById(R.id.searchEditText);

        mBoxGridView.setAdapter(mAdapter);
        mBoxGridView.setOnItemClickListener(this);
        mBoxGridView.setOnItemLongClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);
        mSearchIconRelativeLayout.setOnClickListener(this);

        // The tip banner shows for 3000 ms after creation, then hides itself.
        mTipLinearLayout.setVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTipLinearLayout.setVisibility(View.GONE);
            }
        }, 3000);
        setRightButtonText("搜索");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here makes boxes added on the add screen appear when the user returns.
        getBoxDevice();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addRelativeLayout: {
                startActivity(new Intent(FactoryBoxActivity.this, AddFactoryBoxActivity.class));
                break;
            }
            case R.id.closeRelativeLayout: {
                // Only hides the close control itself; the tip banner is hidden by the timer.
                mCloseRelativeLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.searchIconRelativeLayout: {
                try {
                    // Search matches the SN column exactly against the trimmed text; only the
                    // first matching row is kept, so the list holds zero or one box.
                    mSearchJid = mSearchEditText.getText().toString().trim();
                    if (mSearchJid != null) {
                        mDevices.clear();
                        Cursor cursor = getContentResolver().query(FactoryBoxMetaData.CONTENT_URI, null, FactoryBoxMetaData.SN + "=?", new String[]{mSearchJid}, null);
                        if (cursor.moveToFirst()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put(FactoryBoxMetaData.JID, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.JID)));
                            jsonObject.put(FactoryBoxMetaData.OUT_NUM, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.OUT_NUM)));
                            jsonObject.put(FactoryBoxMetaData.OUT_TIME, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.OUT_TIME)));
                            jsonObject.put(FactoryBoxMetaData.SN, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.SN)));
                            jsonObject.put(FactoryBoxMetaData.XMJ_NUM, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.XMJ_NUM)));
                            // IS_CHECK is stored as an integer; 1 becomes true and any other value
                            // false.
                            jsonObject.put(FactoryBoxMetaData.IS_CHECK, cursor.getInt(cursor.getColumnIndex(FactoryBoxMetaData.IS_CHECK)) == 1 ? true : false);
                            mDevices.add(jsonObject);
                        }
                        cursor.close();
                        // The title shows the search hit count, 0 or 1.
                        setToolBarTitle("包装箱(" + mDevices.size() + ")");
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The whole row travels as a JSON string extra, so the detail screen gets every field
            // without a second query.
            JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
            Intent intent = new Intent(FactoryBoxActivity.this, FactoryBoxDeviceActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", object.toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses OUT_NUM as the delete key; returning true consumes the press so the normal click
        // does not also fire.
        JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
        String out_num = jsonObject.optString(FactoryBoxMetaData.OUT_NUM);
        showMsgTipDialog(out_num);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs still open when the activity is destroyed are dismissed here so their windows do
        // not outlive it.
        disDialog();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // The right button toggles the search bar; hiding it clears the search state and reloads
        // the full list.
        if (mSearchRelativeLayout.getVisibility() == View.VISIBLE) {
            mSearchRelativeLayout.setVisibility(View.GONE);
            setRightButtonText("搜索");
            mSearchJid = null;
            mDevices.clear();
            getBoxDevice();
        } else {
            mSearchRelativeLayout.setVisibility(View.VISIBLE);
            setRightButtonText("隐藏");
        }
    }


    private void showDialog(String msg) {
        // Replaces the reference with a new dialog; the helpers below only act when one exists.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void setDialogImage(int r) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(r);
        }
    }

    private void delayedDisDialog() {
        // Dismisses the progress dialog 1000 ms later on the UI thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);

    }

    private void disDialog() {
        // Dismiss errors are caught so teardown can continue.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Confirmation dialog for one box; the left button only closes it.
     */
    private void showMsgTipDialog(final String code) {
        mMsgTipDialog = new MsgTipDialog(FactoryBoxActivity.this, "是否删除该箱号", "操作提示",
                "取消", "确定",
                Color.BLUE, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                try {
                    dialog.dismiss();
                    // Deletes the box rows whose JID equals code and the device rows whose out_num
                    // column equals code; because the add screen stores the JID as OUT_NUM, both
                    // match the same box.
                    getContentResolver().delete(FactoryBoxMetaData.CONTENT_URI, FactoryBoxMetaData.JID + "=?", new String[]{code});
                    getContentResolver().delete(FactoryDeviceMetaData.CONTENT_URI, FactoryBoxMetaData.OUT_NUM + "=?", new String[]{code});
                    // The user's account type is cleared only when it equals the deleted code,
                    // ignoring case; a null type is left alone.
                    if (User.get(FactoryBoxActivity.this).getAccountType() != null && User.get(FactoryBoxActivity.this).getAccountType().equalsIgnoreCase(code)) {
                        User.get(FactoryBoxActivity.this).setAccountType(null);
                    }
                    Toast.makeText(getApplication(), "删除成功", Toast.LENGTH_SHORT).show();
                    // Reloads from the provider so the grid and the title count drop the deleted
                    // box.
                    getBoxDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mMsgTipDialog.show();
    }

    private void getBoxDevice() {
        // Cleared first so rows are never duplicated across reloads.
        mDevices.clear();
        try {
            Cursor cursor = getContentResolver().query(FactoryBoxMetaData.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(FactoryBoxMetaData.JID, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.JID)));
                jsonObject.put(FactoryBoxMetaData.OUT_NUM, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.OUT_NUM)));
                jsonObject.put(FactoryBoxMetaData.OUT_TIME, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.OUT_TIME)));
                jsonObject.put(FactoryBoxMetaData.SN, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.SN)));
                jsonObject.put(FactoryBoxMetaData.XMJ_NUM, cursor.getString(cursor.getColumnIndex(FactoryBoxMetaData.XMJ_NUM)));
                jsonObject.put(FactoryBoxMetaData.IS_CHECK, cursor.getInt(cursor.getColumnIndex(FactoryBoxMetaData.IS_CHECK)) == 1 ? true : false);
                mDevices.add(jsonObject);
            }
            // The title count comes from the cursor, so it equals the number of rows read above.
            setToolBarTitle("包装箱(" + cursor.getCount() + ")");
            cursor.close();
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the three child views of a grid cell so recycled cells skip findViewById.
     */
    class ViewHolder {
        TextView snTextView;
        TextView numTextView;
        RelativeLayout checkRelativeLayout;
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; lookups go through getItem.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new cell is inflated only when there is no recycled view; otherwise its holder is
            // taken from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so layout attributes on the item's root are not
                // applied as grid parameters.
                convertView = getLayoutInflater().inflate(R.layout.item_factory_box, null);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                holder.checkRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.checkRelativeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = mDevices.get(position);
                holder.snTextView.setText(jsonObject.optString(FactoryBoxMetaData.SN));
                holder.numTextView.setText(jsonObject.optString(FactoryBoxMetaData.XMJ_NUM));
                // The check marker shows only for rows whose IS_CHECK is true.
                holder.checkRelativeLayout.setVisibility(jsonObject.optBoolean(FactoryBoxMetaData.IS_CHECK) ? View.VISIBLE : View.GONE);
                // Boxes whose JID equals either fixed FactoryBoxMetaData value, ignoring case, get
                // blue SN text; all others are set back to black, which recycled cells need.
                if (jsonObject.optString(FactoryBoxMetaData.JID).equalsIgnoreCase(FactoryBoxMetaData.NORMAL_BOX) || jsonObject.optString(FactoryBoxMetaData.JID).equalsIgnoreCase(FactoryBoxMetaData.NORMAL_BOX_1)) {
                    holder.snTextView.setTextColor(Color.BLUE);
                } else {
                    holder.snTextView.setTextColor(Color.BLACK);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };
}
