/*
 * Shows a paged, pull-to-refresh list of cabinets that the service returns for the signed-in
 * user's token, with an optional filter on the panel equipment SN. Each page request adds its
 * records to mItems, and the result reaches the list only when that list is copied into the
 * adapter. The page count comes from the server's total and a page size of 10. Requests for page 1
 * raise a generation counter, so responses from an earlier batch are dropped. Row buttons open a
 * location view or confirm a removal. A successful removal drops the matching row locally, and the
 * list reloads from page 1 on every resume.
 */
package com.dortevex.xmj.convenience;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dortevex.xmj.field.FieldDeviceAddActivity;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the click listener for the add and search layouts and also the item click
 * listener for list rows, so onClick and onItemClick receive all of those events.
 */
public class ConvenienceListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener {
    private LinearLayout mSearchLinearLayout;
    private EditText mSnEditText;
    private RelativeLayout mSearchRelativeLayout;
    private RelativeLayout mListViewRelativeLayout;
    private PullToRefreshListView mListView;
    private LinearLayout mEmptyLinearLayout;
    private RelativeLayout mAddRelativeLayout;
    private CabinetAdapter mAdapter;
    /**
     * Holds the rows collected across pages, and is changed on the UI thread by getFieldListNew.
     * The adapter keeps its own copy of this list, so a change here is shown only after the next
     * setItems.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
    /**
     * SN filter sent with each list request. Null means no filter. It is set by the search button,
     * or by the text watcher when the text is exactly 7 characters or empty.
     */
    private String mSn;
    private MyProgressDialog myProgressDialog;//查询进度
    private MsgTipDialog msgTipDialog;

    /**
     * Reset to 1 whenever the list restarts, and raised by one on a pull from the end only while
     * it is below mToltal.
     */
    private int mLastPage;//最后刷新时候的页码
    /**
     * Page count from getPageTotal, stored only by a response of the current generation. It is 0
     * until the first response, so a pull from the end loads nothing before that.
     */
    private int mToltal;//数据总页数
    /**
     * Bumped each time page 1 is requested; responses from an older batch are dropped.
     */
    private int mRequestGen;//列表请求批次

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fetch is started here because onResume, which runs right after creation, loads page
        // 1.
        super.onCreate(savedInstanceState);
        setToolBarTitle("便民柜");
        setContentView(R.layout.activity_convenience_list);

        mAdapter = new CabinetAdapter();
        mSearchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
        mSnEditText = (EditText)findViewById(R.id.snEditText);
        mSearchRelativeLayout = (RelativeLayout)findViewById(R.id.searchRelativeLayout);
        mListViewRelativeLayout = (RelativeLayout)findViewById(R.id.listViewRelativeLayout);
        mListView = (PullToRefreshListView)findViewById(R.id.listview);
        mEmptyLinearLayout = (LinearLayout)findViewById(R.id.emptyLinearLayout);
        mAddRelativeLayout = (RelativeLayout)findViewById(R.id.addRelativeLayout);
        mAddRelativeLayout.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);
        mSnEditText.addTextChangedListener(mTextWatcher);
        // Both pull directions are enabled: a pull from the start reloads page 1 and a pull from
        // the end asks for the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // With mLastPage 2 and mToltal 3, page 3 is requested. At mLastPage 3 no
                        // request is sent, but the indicator below is still cleared.
                        if (mLastPage < mToltal) {
                            mLastPage = mLastPage + 1;
                            getFieldListNew(Integer.toString(mLastPage));
                        }
                        // The refresh indicator is cleared after a fixed 2 seconds, whether or not
                        // the request has finished.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // mItems is cleared before asking for page "1". That call raises the
                        // generation, so a pending response for older pages cannot add rows to the
                        // new list.
                        mLastPage = 1;
                        mItems.clear();
                        getFieldListNew("1");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    default:
                        break;
                }
            }
        });
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // The pull label depends on which end is being pulled, so the text shown matches
                // the action: next page or reload.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    default:
                        break;
                }
            }
        });
        // The list starts empty but visible, and the empty view is hidden until a response reports
        // no rows.
        mItems.clear();
        mListViewRelativeLayout.setVisibility(View.VISIBLE);
        mEmptyLinearLayout.setVisibility(View.GONE);
        mAdapter.setItems(mItems);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading from page 1 on every resume shows changes made in the add, edit or details
        // screens. It also performs the first load after onCreate.
        mLastPage = 1;
        mItems.clear();
        getFieldListNew(""+mLastPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed before the activity goes away. disDialog catches the
        // error if no dialog was ever shown.
        disDialog();
        if (msgTipDialog != null && msgTipDialog.isShowing()){
            msgTipDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.addRelativeLayout:
                Intent intent = new Intent(ConvenienceListActivity.this,ConvenienceAddActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ACTION_ADD", true);
                startActivity(intent);
                break;
            case R.id.searchRelativeLayout:
                // A blank or whitespace-only entry clears the filter. Any search restarts the list
                // at page 1 with the new filter.
                String sn = mSnEditText.getText().toString().trim();
                if (TextUtils.isEmpty(sn)){
                    mSn = null;
                }else {
                    mSn = sn;
                }
                mLastPage = 1;
                mItems.clear();
                getFieldListNew(""+mLastPage);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // The row's JSON is passed as a string extra to the details screen. Any exception is
            // only logged, and nothing opens.
            JSONObject itemJsonObject = (JSONObject) adapterView.getAdapter().getItem(i);
            Intent intent = new Intent(ConvenienceListActivity.this,ConvenienceDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", itemJsonObject.toString());
            intent.putExtra("com.dortevex.EXTRA_SCAN",true);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //查询进度圈
    private void showDialog(String msg) {
        myProgressDialog = null;
        // The new dialog is kept in the field so that disDialog can dismiss it later.
        myProgressDialog = MyProgressDialog.show(ConvenienceListActivity.this);
        myProgressDialog.setMessage(msg);
    }

    //查询进度圈 销毁
    private void disDialog() {
        // If no dialog was ever shown, the field is null. The exception that causes is caught and
        // printed, so this is harmless to call at any time.
        try {
            myProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before removing. The right button closes the prompt, shows a progress
     * dialog and starts removeFieldDevice, whose callbacks dismiss that progress dialog. The left
     * button only closes the prompt.
     */
    private void showRemoveMsgDialog(String msg,String title,final String sn,final String placeId){
        msgTipDialog = new MsgTipDialog(this, msg, title, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog,String editContent) {
                dialog.dismiss();
                showDialog("正在删除");
                removeFieldDevice(sn,placeId);
            }
        });
        msgTipDialog.show();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Only a length of exactly 7 starts a filtered load. Typing "ABC1234" sends one
            // request on the seventh character, and lengths 1 to 6 or 8 and up send none. The text
            // is not trimmed here, unlike on the search button.
            if (charSequence.toString() != null && charSequence.toString().length() == 7){
                mSn = charSequence.toString();
                mLastPage = 1;
                mItems.clear();
                getFieldListNew(""+mLastPage);
            }else if (charSequence.toString() == null || charSequence.toString().length() == 0){
                mSn = null;
                mLastPage = 1;
                mItems.clear();
                mSn = null;
                getFieldListNew(""+mLastPage);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Reads the tagged row's place object, adds markType "cabinet" to it, and passes it with the
     * current coordinates from InvestorNewMainActivity to MainUitl.showLocation. The put changes
     * the same JSONObject that mItems holds. A row without place throws, and the exception is only
     * logged.
     */
    private View.OnClickListener mNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject jsonObject = (JSONObject) view.getTag();
                JSONObject place = jsonObject.optJSONObject("place");
                place.put("markType","cabinet");
                MainUitl.showLocation(ConvenienceListActivity.this,place,InvestorNewMainActivity.mCurrentLatitude,InvestorNewMainActivity.mCurrentLongitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens FieldDeviceAddActivity for the tagged row. It passes the place id from sharedpanel, a
     * false EXTRA_VALUE flag, and the full row JSON as a string.
     */
    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject jsonObject = (JSONObject) view.getTag();
                JSONObject sharedPanel = jsonObject.optJSONObject("sharedpanel");
                String id = sharedPanel.optString("placeid");
                Intent intent = new Intent(ConvenienceListActivity.this,FieldDeviceAddActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ID",id);
                intent.putExtra("com.dortevex.EXTRA_VALUE",false);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO",jsonObject.toString());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                JSONObject jsonObject = (JSONObject) view.getTag();
                // SN, place id and name are read from the row's sharedpanel and place, where the
                // row keeps them; the SN is also shown in the confirmation text.
                final String sn = jsonObject.optJSONObject("sharedpanel").optString("panelequipmentsn");
                final String placeId = jsonObject.optJSONObject("sharedpanel").optString("placeid");
                // The message also includes the place name. A row missing sharedpanel or place
                // throws here, and no prompt is shown.
                String msg = "是否将小魔柜" + sn + "从“"+jsonObject.optJSONObject("place").optString("name")+"”移除";
                String title = "删除提示";
                showRemoveMsgDialog(msg,title,sn,placeId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps its own list of row references. setItems replaces the contents and redraws, so the
     * activity can change mItems freely between updates. The item id is simply the position.
     */
    class CabinetAdapter extends BaseAdapter{
        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

        public void setItems(ArrayList<JSONObject> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates a row and caches its child views in a ViewHolder on the first use. Recycled
            // rows reuse the cached views instead of calling findViewById again.
            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.item_field_details,null);
                holder = new ViewHolder();
                holder.snTextView = (TextView)convertView.findViewById(R.id.snTextView);
                holder.iconImageView = (ImageView)convertView.findViewById(R.id.iconImageView);
                holder.typeTextView = (TextView)convertView.findViewById(R.id.typeTextView);
                holder.addressTextView = (TextView)convertView.findViewById(R.id.addressTextView);
                holder.numLinearLayout = (LinearLayout)convertView.findViewById(R.id.numLinearLayout);
                holder.normalNumTextView = (TextView) convertView.findViewById(R.id.normalNumTextView);
                holder.faultNumTextView = (TextView) convertView.findViewById(R.id.faultNumTextView);
                holder.emptyNumTextView = (TextView) convertView.findViewById(R.id.emptyNumTextView);
                holder.delRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.delRelativeLayout);
                holder.editRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.editRelativeLayout);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject itemJsonObject = items.get(position);
                holder.iconImageView.setBackgroundResource(R.drawable.ic_field_convenience_icon);
                // The SN is shown in upper case and the address comes from sharedpanel. The type
                // label and icon are fixed for every row.
                holder.snTextView.setText(itemJsonObject.optJSONObject("sharedpanel").optString("panelequipmentsn").toUpperCase());
                holder.addressTextView.setText(itemJsonObject.optJSONObject("sharedpanel").optString("location"));
                itemJsonObject.optJSONObject("product").optString("prefix");
                holder.typeTextView.setText("便民柜");
                // The count row is hidden, so the normal, fault and empty count views are found
                // but never filled.
                holder.numLinearLayout.setVisibility(View.GONE);

                // The row JSON is put on each button as its tag. The shared listeners read it back
                // to know which row was tapped.
                holder.delRelativeLayout.setTag(itemJsonObject);
                holder.delRelativeLayout.setOnClickListener(mDeleteClickListener);
                holder.editRelativeLayout.setTag(itemJsonObject);
                // The edit button of each row is given mNavClickListener, so it opens the location
                // view for that row's place.
                holder.editRelativeLayout.setOnClickListener(mNavClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView can fill them without looking them up again.
     */
    class ViewHolder{
        TextView snTextView;
        ImageView iconImageView;
        TextView typeTextView;
        TextView addressTextView;
        LinearLayout numLinearLayout;
        TextView normalNumTextView;
        TextView faultNumTextView;
        TextView emptyNumTextView;
        RelativeLayout delRelativeLayout;
        RelativeLayout editRelativeLayout;
    }

    //分页查询便民柜列表
    private void getFieldListNew(String page) {
        // Only page 1 starts a new generation, and later pages reuse the current one. A page-1
        // request made under generation 4 that is followed by a search becomes stale at 5, and its
        // late response is ignored in the UI runnable.
        if ("1".equals(page)) {
            mRequestGen++;
        }
        final int gen = mRequestGen;
        try {
            JSONObject requestJsonObject = new JSONObject();
            JSONObject paramsJsonObject = new JSONObject();
            // Request body: the page number as a string, a size of "10", and an entity holding the
            // fixed product id plus the SN filter when one is set.
            requestJsonObject.put("current",page);
            requestJsonObject.put("size","10");
            paramsJsonObject.put("productid","0a9edc30d4924f989fd9207bf62e6d23");
            if (mSn != null){
                paramsJsonObject.put("panelequipmentsn",mSn);
            }
            requestJsonObject.put("entity",paramsJsonObject);
            // OkHttp calls these callbacks off the UI thread, so every change to views and mItems
            // is posted through runOnUiThread.
            ServiceApi.getFieldDeviceList(User.get(ConvenienceListActivity.this).getUserToken(), requestJsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(),"加载失败，请检查手机网络是否正常",Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not JSON ends in the catch below and is only logged, with
                        // no message for the user.
                        final JSONObject json = new JSONObject(response.body().string());
                        final JSONArray jsonArray;
                        // The page count is computed on the callback thread, but it is stored in
                        // mToltal only after the generation check on the UI thread.
                        final int pageTotal = getPageTotal(json.optInt("total"));
                        jsonArray = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (gen != mRequestGen) {
                                    return;
                                }
                                mToltal = pageTotal;
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    // Records are appended to mItems on the UI thread. The adapter
                                    // only sees them once setItems copies the list below.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject item = jsonArray.optJSONObject(i);
                                        mItems.add(item);
                                    }
                                }
                                if (mItems.size() > 0){
                                    // The title shows the server's total count, not the number of
                                    // rows loaded so far. With a total of 23, it reads 便民柜(23)
                                    // even when only 10 rows are shown.
                                    setToolBarTitle("便民柜(" + json.optInt("total") + ")");
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                }else {
                                    setToolBarTitle("便民柜(0)");
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                }
                                // Copying mItems into the adapter is what makes newly added or
                                // cleared rows visible.
                                mAdapter.setItems(mItems);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设备列表
    private void getDevicesListOnType(String currentPage){
        try {
            JSONObject jsonObject = new JSONObject();
            // A page string that is not numeric throws NumberFormatException. The outer catch
            // handles it, so no request is sent.
            jsonObject.put("currentPage",Integer.valueOf(currentPage));
            jsonObject.put("size",10);
            jsonObject.put("fortest",false);
            if (mSn != null) {
                jsonObject.put("panelequipmentsn",mSn);
            }
            jsonObject.put("productid","0a9edc30d4924f989fd9207bf62e6d23");
            ServiceApi.getDevicesListOnType(User.get(ConvenienceListActivity.this).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject data = json.optJSONObject("data");
                        mToltal = getPageTotal(data.optInt("total"));
                        JSONArray jsonArray = data.optJSONArray("list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.optJSONObject(i);
                                mItems.add(item);
                            }
                        }
                        final JSONObject finalData = data;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This path dismisses the progress dialog once results arrive.
                                disDialog();
                                if (mItems.size() == 0){
                                    setToolBarTitle("便民柜(0)");
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                }else {
                                    setToolBarTitle("便民柜("+ finalData.optInt("total") +")");
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                }
                                mAdapter.setItems(mItems);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds the item count up to whole pages of 10, matching the size sent in requests. For
     * example, 25 gives 2 remainder 5, which becomes 3; 20 gives 2; and 0 gives 0.
     */
    private int getPageTotal(int devicesTotal){
        int toltal = devicesTotal / 10;
        if (devicesTotal % 10 > 0) {
            toltal = toltal + 1;
        }
        return toltal;
    }

    //删除设备
    private void removeFieldDevice(final String panelequipmentsn, final String placeid){
        try {
            JSONObject requestJsonObject = new JSONObject();
            requestJsonObject.put("panelequipmentsn",panelequipmentsn);
            // The place id is sent only when it is non-null and not empty.
            if (placeid != null && !placeid.equalsIgnoreCase("")){
                requestJsonObject.put("placeid",placeid);
            }
            ServiceApi.removeFieldDevice(User.get(ConvenienceListActivity.this).getUserToken(), requestJsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),"删除失败，请检查手机网络是否正常",Toast.LENGTH_SHORT).show();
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
                                // A code of 200 means success. The first row whose sharedpanel SN
                                // matches case-insensitively is removed locally, without a reload,
                                // so the total in the title stays the same. Other codes show the
                                // server's message.
                                if (json.optInt("code") == 200){
                                    int pos = -1;
                                    JSONObject sharedpanel;
                                    for (int i = 0; i < mItems.size();i++){
                                        sharedpanel = mItems.get(i).optJSONObject("sharedpanel");
                                        String panelequipmentsn1 = sharedpanel.optString("panelequipmentsn");
                                        if (panelequipmentsn1.equalsIgnoreCase(panelequipmentsn)) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                    // pos stays -1 when no row matches. The adapter is refreshed
                                    // and success is reported anyway.
                                    if (pos > -1){
                                        mItems.remove(pos);
                                    }
                                    mAdapter.setItems(mItems);
                                    Toast.makeText(getApplication(),"删除成功",Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The toast and dialog dismissal are posted to the UI thread because this
                        // catch runs on the OkHttp callback thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(),"解析异常，请重试",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
