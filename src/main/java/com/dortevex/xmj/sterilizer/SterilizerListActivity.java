/*
 * Shows the current user's sterilizer cabinets as a paged, pull-to-refresh list, with a search by
 * sn and add, edit, navigate and delete actions on each row. getXMJList sends a page request
 * through ServiceApi and parses the JSON reply in the callback. It then appends the rows to mItems
 * on the UI thread and copies them into CabinetAdapter with setItems. mItems, mLastPage, mToltal,
 * mSn and mRequestGen are shared by all load paths, and each caller that asks for page 1 clears
 * mItems first because replies only append. A delete goes through a confirmation dialog to
 * deleteSterilizer, which reloads page 1 when the server replies with code 200.
 */
package com.dortevex.xmj.sterilizer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row taps open the details screen through onItemClick, and onClick handles the add and search
 * buttons.
 */
public class SterilizerListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private CabinetAdapter mAdapter;
    private LinearLayout mSearchLinearLayout;
    private EditText mSnEditText;
    private RelativeLayout mSearchRelativeLayout;
    private RelativeLayout mListViewRelativeLayout;
    private PullToRefreshListView mListView;
    private RelativeLayout mAddRelativeLayout;
    /**
     * 1-based number of the highest page requested in the current batch. A pull from the end
     * raises it, each fresh load resets it to 1, and a failed request for that same page lowers it
     * again.
     */
    private int mLastPage;
    /**
     * Page count from the last accepted reply, computed by getPageTotal. It starts at 0, so a pull
     * from the end before any reply has arrived requests nothing.
     */
    private int mToltal;
    /**
     * Bumped each time page 1 is requested; responses from an older batch are dropped.
     */
    private int mRequestGen;//列表请求批次
    /**
     * Rows gathered across all pages of the current batch. The adapter keeps its own copy, so a
     * change here shows only after the next setItems.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
    private LinearLayout mEmptyLinearLayout;
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;
    /**
     * Sn filter sent with each list request; null sends no filter.
     */
    private String mSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.sterilizer_list_title));
        setContentView(R.layout.activity_sterilizer_list);
        mAdapter = new CabinetAdapter();
        mSearchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
        mSnEditText = (EditText) findViewById(R.id.snEditText);
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mAddRelativeLayout.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);
        mSnEditText.addTextChangedListener(mTextWatcher);
        // BOTH enables pulling at either end: pulling from the start reloads page 1, and pulling
        // from the end loads the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // Example: with 25 cabinets mToltal is 3, so once page 3 has been
                        // requested further pulls send nothing and only close the spinner.
                        if (mLastPage < mToltal) {
                            mLastPage++;
                            getXMJList(Integer.toString(mLastPage));
                        }
                        // The spinner is closed on a fixed 2-second timer, not when the reply
                        // arrives, so it also closes when no request was sent or the request
                        // fails.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // The page and rows are reset before the request so the reply appends to
                        // an empty list, and getXMJList("1") starts a new batch so late replies
                        // for older pages are dropped.
                        mLastPage = 1;
                        mItems.clear();
                        getXMJList("1");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                }
            }
        });
        // Only swaps the pull label to match the direction being pulled.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });

        // Starts with an empty, visible list area; the first load happens in onResume, which runs
        // after onCreate.
        mItems.clear();
        mListViewRelativeLayout.setVisibility(View.VISIBLE);
        mEmptyLinearLayout.setVisibility(View.GONE);
        mAdapter.setItems(mItems);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground drops the sn filter and reloads page 1, so cabinets added
        // or edited in other screens show up here.
        mSn = null;
        mLastPage = 1;
        mItems.clear();
        getXMJList(mLastPage + "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialogs after the activity is destroyed; disDialog's catch covers the
        // case where no progress dialog was ever created.
        disDialog();
        if (null != mMsgTipDialog && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addRelativeLayout:
                Intent intent = new Intent(this, SterilizerAddActivity.class);
                // True opens SterilizerAddActivity in add mode; the edit listener passes false
                // together with the row's JSON.
                intent.putExtra("com.dortevex.EXTRA_ACTION_ADD", true);
                startActivity(intent);
                break;
            case R.id.searchRelativeLayout:
                // Reloads page 1 with whatever mSn holds. Only the text watcher sets mSn, so the
                // filter is the last 7-character entry, or null.
                mLastPage = 1;
                mItems.clear();
                getXMJList(mLastPage + "");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // The tapped row's JSON is passed to the details screen in its string form; any
            // failure here is only logged.
            JSONObject orderInfo = (JSONObject) adapterView.getAdapter().getItem(i);
            Intent intent = new Intent(this, SterilizerDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", orderInfo.toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String text) {
        // Each call creates a new dialog and replaces the reference, so disDialog dismisses only
        // the latest one.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(text);
    }

    private void disDialog() {
        try {
            // Throws and is caught when no progress dialog has been shown yet.
            mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMsgTipDialog(String sn, final String mac) {
        // The left button only closes the dialog, and the right one starts deleting the cabinet
        // with the given mac.
        mMsgTipDialog = new MsgTipDialog(this, "是否删除" + sn + "消毒柜", "删除消毒柜", "取消", "确定", 0xFF3E95EA, true,
                new MsgTipDialog.DialogClickListener() {
                    @Override
                    public void onLeftBtnClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightBtnClick(Dialog dialog, String time) {
                        try {
                            dialog.dismiss();
                            showDialog("正在删除消毒柜");
                            // deleteSterilizer's callbacks dismiss this progress dialog on
                            // success, server error, network failure and parse failure.
                            deleteSterilizer(mac);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        mMsgTipDialog.show();
    }

    // A complete 7-character sn starts a search; clearing the field reloads the full list.
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Only a length of exactly 7 starts a search. Lengths 1 to 6 and 8 or more leave mSn
            // and the list unchanged.
            if (charSequence.toString() != null && charSequence.toString().length() == 7) {
                mSn = charSequence.toString();
                mLastPage = 1;
                mItems.clear();
                getXMJList("1");
            } else if (charSequence.toString() == null || charSequence.toString().length() == 0) {
                mSn = null;
                mLastPage = 1;
                mItems.clear();
                mSn = null;
                getXMJList("1");
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void getXMJList(final String page) {
        // Only page 1 opens a new batch, and later pages reuse the current number. Example: page 2
        // is sent with gen 3, then the user types an sn, which sets gen to 4; when page 2's reply
        // arrives, 3 != 4 and it is ignored.
        if ("1".equals(page)) {
            mRequestGen++;
        }
        final int gen = mRequestGen;
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("page", page);
            map.put("repairmanuserid", User.get(this).getUserId());
            // Page size 10 matches the divisor in getPageTotal.
            map.put("limit", "10");
            if (mSn != null) {
                map.put("sn", mSn);
            }
            map.put("token", User.get(this).getUserToken());
            // Both callbacks do their UI and field updates inside runOnUiThread, so mItems and the
            // paging fields change only on the UI thread.
            ServiceApi.getSterilizerList(map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failed page is loaded again by the next pull from the end.
                            if (gen == mRequestGen && mLastPage > 1 && Integer.toString(mLastPage).equals(page)) {
                                // Example: mLastPage is 3 and the request for "3" fails, so it
                                // drops to 2 and the next pull from the end asks for 3 again. A
                                // failure from an older batch or an earlier page leaves it alone.
                                mLastPage--;
                            }
                            Toast.makeText(getApplication(), "加载失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read and parsed before switching threads. A parse error goes
                        // to the catch below, which only shows a toast.
                        final JSONObject json = new JSONObject(response.body().string());
                        // A missing totalCount reads as 0, which gives 0 pages and blocks further
                        // pulls from the end.
                        final int pageTotal = getPageTotal(json.optInt("totalCount"));
                        final JSONArray jsonArray = json.optJSONArray("result");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reply belongs to a superseded batch, so neither mToltal nor
                                // the rows are touched.
                                if (gen != mRequestGen) {
                                    return;
                                }
                                mToltal = pageTotal;
                                // Rows are appended on the UI thread, never replaced. Callers that
                                // want a fresh list must clear mItems first.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        mItems.add(jsonArray.optJSONObject(i));
                                    }
                                }
                                if (mItems.size() == 0) {
                                    setToolBarTitle("我的消毒柜(0)");
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                } else {
                                    // The title shows the server's totalCount, not the loaded
                                    // rows; with 23 cabinets and one page loaded it reads 23 while
                                    // 10 rows are shown.
                                    setToolBarTitle("我的消毒柜(" + json.optInt("totalCount") + ")");
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                }
                                // Copies the whole accumulated list into the adapter, which then
                                // redraws.
                                mAdapter.setItems(mItems);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getPageTotal(int totalCount) {
        // Rounds up: 25 gives 2 remainder 5, so 3 pages; 20 gives exactly 2; 0 gives 0.
        int ret = totalCount / 10;
        return (totalCount % 10) > 0 ? ret + 1 : ret;
    }

    private void deleteSterilizer(String mac) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mac", mac);
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        // The cabinet is identified by its mac and sent with the current user id and token.
        ServiceApi.deleteSterilizer(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "删除失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // On code 200 the list reloads from page 1 so the deleted row
                            // disappears. Any other code shows the server's message and leaves the
                            // list as it is.
                            if (json.optInt("code") == 200) {
                                mLastPage = 1;
                                mItems.clear();
                                getXMJList(mLastPage + "");
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps its own list of row JSON objects and renders each one with item_sterilizer_list_item.
     */
    class CabinetAdapter extends BaseAdapter {

        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

        public void setItems(ArrayList<JSONObject> newItems) {
            // Clears first so the adapter's list matches the given list exactly, with no rows left
            // over from earlier calls.
            this.items.clear();
            this.items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; no stable id is read from the JSON.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the tag, so the findViewById lookups
            // run only when a row view is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_sterilizer_list_item, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                holder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                holder.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.deleteRelativeLayout);
                holder.navRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.navRelativeLayout);
                holder.editRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.editRelativeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = getItem(position);
            holder.nameTextView.setText(item.optString("nickname"));
            holder.snTextView.setText(item.optString("sn"));
            holder.addressTextView.setText(item.optString("address"));
            // A JSON null or the literal text "null" both fall back to the all-day range
            // 00:00-23:59.
            if (item.isNull("businesshours") || item.optString("businesshours").equalsIgnoreCase("null")) {
                holder.timeTextView.setText("00:00-23:59");
            } else {
                holder.timeTextView.setText(item.optString("businesshours"));
            }

            // Each button carries its row's JSON as a tag so that one shared listener can tell
            // which row was tapped. Tags are reset on every call because a recycled view still
            // holds its previous row.
            holder.deleteRelativeLayout.setTag(item);
            holder.deleteRelativeLayout.setOnClickListener(mDeleteClickListener);
            holder.navRelativeLayout.setTag(item);
            holder.navRelativeLayout.setOnClickListener(mNavClickListener);
            holder.editRelativeLayout.setTag(item);
            holder.editRelativeLayout.setOnClickListener(mEditClickListener);

            return convertView;
        }
    }

    /**
     * Caches the row's child views; it is stored as the tag of each inflated row view.
     */
    class ViewHolder {
        TextView nameTextView;
        TextView snTextView;
        TextView timeTextView;
        TextView addressTextView;
        RelativeLayout deleteRelativeLayout;
        RelativeLayout navRelativeLayout;
        RelativeLayout editRelativeLayout;
    }

    private View.OnClickListener mNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject orderInfo = (JSONObject) v.getTag();
                // Passes the row and the current coordinates from InvestorNewMainActivity's static
                // fields to MainUitl.showLocation.
                MainUitl.showLocation(SterilizerListActivity.this, orderInfo, InvestorNewMainActivity.mCurrentLatitude,
                        InvestorNewMainActivity.mCurrentLongitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject orderInfo = (JSONObject) v.getTag();
                Intent intent = new Intent(SterilizerListActivity.this, SterilizerAddActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", orderInfo.toString());
                // False opens SterilizerAddActivity in edit mode for the row passed in
                // EXTRA_ORDER_INFO.
                intent.putExtra("com.dortevex.EXTRA_ACTION_ADD", false);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject orderInfo = (JSONObject) v.getTag();
                String sn = orderInfo.optString("sn");
                // The mac is the key sent to the delete request; the sn is used only in the dialog
                // text.
                String uid = orderInfo.optString("mac");
                showMsgTipDialog(sn, uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
