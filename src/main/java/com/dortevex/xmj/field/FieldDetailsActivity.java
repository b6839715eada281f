/*
 * Shows one site record passed in as JSON, lets the user switch the site on or off, edit it, add
 * devices to it and navigate to it, and lists the site's devices with per-row delete and location
 * actions. onCreate parses the intent extra into mDeviceJson and fills the header. onResume clears
 * mItems and reloads both the site record and page 1 of the device list. The okhttp callbacks
 * parse responses off the UI thread and use runOnUiThread before touching views or the adapter's
 * list. mItems is the backing list of the anonymous BaseAdapter. The toggle and delete actions
 * open a MyProgressDialog through showDialog first, and their failure, success and parse-error
 * paths each close it with disDialog.
 */
package com.dortevex.xmj.field;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.cabinet.CabinetDetailsActivity;
import com.dortevex.xmj.convenience.ConvenienceDetailsActivity;
import com.dortevex.xmj.umbrella.UmbrellaDetailsActivity;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.ListViewForScrollView;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener: onClick handles the header buttons (navigate, add, back, edit)
 * and onItemClick handles taps on device rows; the checkbox and the per-row buttons use separate
 * listener fields.
 */
public class FieldDetailsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private TextView mNameTextView, mOwnerTextView;
    private LinearLayout mNavLinearLayout, mEditLinearLayout;
    private TextView mTimeTextView, mAddressTextView;
    private CheckBox mOpenCheckBox;
    /**
     * The list container and mEmptyLinearLayout are shown or hidden in turn, depending on whether
     * mItems has any rows after a page arrives.
     */
    private RelativeLayout mListViewRelativeLayout;
    private ListViewForScrollView mListview;
    private LinearLayout mEmptyLinearLayout;
    private RelativeLayout mBlackRelativeLayout, mAddRelativeLayout;

    /**
     * mToltal holds the page count from getPageTotal for the last list response; mLastPage is
     * reset to 1 on every onResume before page 1 is requested.
     */
    private int mToltal, mLastPage;
    // Raised with every page-1 request, so answers to requests made before it are dropped.
    private int mRequestSeq;
    /**
     * The site record, first parsed from the intent extra, then replaced by each getFieldDetails
     * response; it is also sent on to the edit screen and to MainUitl.showLocation.
     */
    private JSONObject mDeviceJson;
    /**
     * Only the dialog from the most recent showDialog call is tracked, so disDialog and the
     * setDialog* helpers act on that one.
     */
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;
    private Handler mHandler = new Handler();
    /**
     * Site id taken from the record's "placeid"; it keys the details, list, toggle, add and delete
     * requests.
     */
    private String mPlaceid;
    /**
     * Created anew by initLocation on each navigation tap and destroyed in onDestroy.
     */
    private AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Rows of the device list in display order; the adapter reads it directly, so each change must
     * be followed by notifyDataSetChanged on the UI thread.
     */
    private List<JSONObject> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field_details);
        // On API 21 and above the layout extends under a transparent status bar; setStatusBarColor
        // does not exist below that level.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        hideToolBar();

        mNameTextView = findViewById(R.id.nameTextView);
        mOwnerTextView = findViewById(R.id.ownerTextView);
        mNavLinearLayout = findViewById(R.id.navLinearLayout);
        mEditLinearLayout = findViewById(R.id.editLinearLayout);
        mTimeTextView = findViewById(R.id.timeTextView);
        mAddressTextView = findViewById(R.id.addressTextView);
        mOpenCheckBox = findViewById(R.id.openCheckBox);
        mListViewRelativeLayout = findViewById(R.id.listViewRelativeLayout);
        mListview = findViewById(R.id.listView);
        mEmptyLinearLayout = findViewById(R.id.emptyLinearLayout);
        mBlackRelativeLayout = findViewById(R.id.blackRelativeLayout);
        mAddRelativeLayout = findViewById(R.id.addRelativeLayout);


        mNavLinearLayout.setOnClickListener(this);
        mEditLinearLayout.setOnClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);
        mBlackRelativeLayout.setOnClickListener(this);
        mOpenCheckBox.setOnClickListener(mOpenClikListener);
        // The adapter is attached while mItems is still empty; rows appear only after onResume's
        // list request answers.
        mListview.setAdapter(mAdapter);
        mListview.setOnItemClickListener(this);

        // A missing or malformed extra throws here and is only logged, which leaves mDeviceJson
        // and mPlaceid null for the requests that onResume sends next.
        try{
            mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mPlaceid = mDeviceJson.optString("placeid");
            upDateView();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Runs on first display and again on return from the add and edit screens opened here, so the
     * header and list are always rebuilt from page 1. Clearing and notifying before the request
     * keeps rows from the previous visit from showing, and the page-1 call also bumps mRequestSeq
     * so a slow reply from an earlier visit cannot append to the fresh list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mLastPage = 1;
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        getFieldDetails();
        getFieldListNew(mLastPage + "");
    }

    /**
     * Open dialogs are dismissed so they do not outlive the activity window, and the location
     * client is destroyed to stop its work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing())mMyProgressDialog.dismiss();
        if(mMsgTipDialog != null && mMsgTipDialog.isShowing()) mMsgTipDialog.dismiss();
        if(mlocationClient != null) mlocationClient.onDestroy();
    }

    /**
     * The add screen receives the site id with a true EXTRA_VALUE flag; the edit screen receives
     * the whole current record with EXTRA_ACTION_ADD set to false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.navLinearLayout:
                navigation();
                break;
            case R.id.addRelativeLayout:
                Intent intent = new Intent(this, FieldDeviceAddActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ID", mPlaceid);
                intent.putExtra("com.dortevex.EXTRA_VALUE", true);
                startActivity(intent);
                break;
            case R.id.blackRelativeLayout:
                finish();
                break;
            case R.id.editLinearLayout:
                try{
                    Intent intent1 = new Intent(this, FieldAddActivity.class);
                    intent1.putExtra("com.dortevex.EXTRA_ORDER_INFO", mDeviceJson.toString());
                    intent1.putExtra("com.dortevex.EXTRA_ACTION_ADD", false);
                    startActivity(intent1);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Chooses the detail screen by the row's panelequipment prefix, compared case-insensitively:
     * "uh" opens the umbrella screen, "zg", "yg" or "xg" open the cabinet screen (which also gets
     * productmodel as EXTRA_TYPE), and any other value, including an empty one, opens the
     * convenience screen. For example a prefix of "XG" goes to the cabinet screen. If the row
     * lacks "panelequipment" or "sharedpanel", the null lookup throws, is logged, and the tap does
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
            String prefix = json.optJSONObject("panelequipment").optString("prefix");
            String type = json.optJSONObject("sharedpanel").optString("productmodel");
            Intent intent;
            if(prefix.equalsIgnoreCase("uh")){
                intent = new Intent(this, UmbrellaDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
                intent.putExtra("com.dortevex.EXTRA_SCAN", true);
            }else if(prefix.equalsIgnoreCase("zg") || prefix.equalsIgnoreCase("yg") || prefix.equalsIgnoreCase("xg")){
                intent = new Intent(this, CabinetDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
                intent.putExtra("com.dortevex.EXTRA_TYPE", type);
                intent.putExtra("com.dortevex.EXTRA_SCAN", true);
            }else{
                intent = new Intent(this, ConvenienceDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", json.toString());
                intent.putExtra("com.dortevex.EXTRA_SCAN", true);
            }
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * optString gives an empty string for absent keys, so with no contact data the owner line
     * reads just "()"; optBoolean gives false, so a record without "enabled" shows the checkbox
     * unchecked. If mDeviceJson is null the first call throws and the header keeps its old text.
     */
    private void upDateView(){
        try{
            mNameTextView.setText(mDeviceJson.optString("name"));
            String owner = mDeviceJson.optString("contactname") + "(" + mDeviceJson.optString("contactmobile") + ")";
            mOwnerTextView.setText(owner);
            mTimeTextView.setText(mDeviceJson.optString("businesshours"));
            mAddressTextView.setText(mDeviceJson.optString("address"));
            boolean isOpen = mDeviceJson.optBoolean("enabled");
            mOpenCheckBox.setChecked(isOpen);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call opens a new progress dialog with the given message and keeps only that one in
     * mMyProgressDialog.
     */
    private void showDialog(String msg){
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(FieldDetailsActivity.this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Stops the animated message and shows a fixed icon instead; does nothing when no dialog has
     * been opened.
     */
    private void setDialogImage(int resId){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    private void setDialogMsg(String msg){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Closes the progress dialog 1000 ms later on the main-thread handler, so a final message or
     * icon stays readable for a moment.
     */
    private void delayedDisDialog(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Dismissing a dialog whose window is already gone can throw, so the call is wrapped and any
     * failure is only logged.
     */
    private void disDialog(){
        try{
            if(mMyProgressDialog != null) mMyProgressDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The CheckBox has already flipped by the time this runs, so isChecked gives the state the
     * user asks for; the confirmation dialog either sends that state or flips the box back.
     */
    private View.OnClickListener mOpenClikListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean isOpen = mOpenCheckBox.isChecked();
            String name = mNameTextView.getText().toString().trim();
            String msg = "是否"+(isOpen?"开启":"关闭") + name;
            showOpenMsgDialog(msg, "操作提示", mPlaceid, isOpen);
        }
    };

    /**
     * The left button cancels by restoring the previous checkbox state; the right button shows the
     * progress dialog and sends upDateField with the requested state.
     */
    private void showOpenMsgDialog(String msg, String title, final String placeid, final boolean isOpen){
        mMsgTipDialog = new MsgTipDialog(this,msg,title, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                mOpenCheckBox.setChecked(!isOpen);
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                showDialog("正在设置");
                upDateField(isOpen);
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Cancel only closes the prompt; confirm shows the progress dialog and starts
     * removeFieldDevice for the row's serial.
     */
    private void showRemoveCabinetDialog(String msg, final String sn,final String placeid){
        mMsgTipDialog = new MsgTipDialog(this,msg,"删除提示",true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
                showDialog("正在删除");
                removeFieldDevice(sn,placeid);
            }
        });
        mMsgTipDialog.show();
    }

    private BaseAdapter mAdapter  = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Uses the ViewHolder pattern so a recycled row skips inflation and lookups. Because
        // recycled views keep their old content, every field, the visibility of the counts and
        // both button tags are set again on each bind. A row that throws part way, for example
        // from a missing "sharedpanel", is logged and returned only partly updated.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_field_details, null);
                holder.snTextView = convertView.findViewById(R.id.snTextView);
                holder.iconImageView = convertView.findViewById(R.id.iconImageView);
                holder.typeTextView = convertView.findViewById(R.id.typeTextView);
                holder.addressTextView = convertView.findViewById(R.id.addressTextView);
                holder.numLinearLayout = convertView.findViewById(R.id.numLinearLayout);
                holder.normalNumTextView = convertView.findViewById(R.id.normalNumTextView);
                holder.faultNumTextView = convertView.findViewById(R.id.faultNumTextView);
                holder.emptyNumTextView = convertView.findViewById(R.id.emptyNumTextView);
                holder.delRelativeLayout = convertView.findViewById(R.id.delRelativeLayout);
                holder.editRelativeLayout = convertView.findViewById(R.id.editRelativeLayout);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            try{
                JSONObject json = mItems.get(position);
                String sn =  json.optJSONObject("sharedpanel").optString("panelequipmentsn");
                holder.snTextView.setText(sn);
                String address = json.optJSONObject("sharedpanel").optString("location");
                holder.addressTextView.setText(address);
                String prefix = json.optJSONObject("panelequipment").optString("prefix");
                String model = json.optJSONObject("sharedpanel").optString("productmodel");
                // Type label and icon follow the same prefix rules as onItemClick: "uh" is the
                // umbrella stand, "zg", "xg" or "yg" is a cabinet (model "MGS4G" takes the
                // first-generation label and any other model the second), and anything else is the
                // convenience cabinet, whose counts row is hidden.
                if(prefix.equalsIgnoreCase("uh")){
                    holder.typeTextView.setText("雨伞架");
                    holder.numLinearLayout.setVisibility(View.VISIBLE);
                    holder.iconImageView.setBackgroundResource(R.drawable.ic_field_umbrella_icon);
                }else if(prefix.equalsIgnoreCase("zg") ||  prefix.equalsIgnoreCase("xg") || prefix.equalsIgnoreCase("yg")){
                    if(model.equalsIgnoreCase("MGS4G")){
                        holder.typeTextView.setText("一代机柜");
                    }else{
                        holder.typeTextView.setText("二代机柜");
                    }
                    holder.numLinearLayout.setVisibility(View.VISIBLE);
                    holder.iconImageView.setBackgroundResource(R.drawable.ic_field_cabinet_icon);
                }else{
                    holder.typeTextView.setText("便民柜");
                    holder.numLinearLayout.setVisibility(View.GONE);
                    holder.iconImageView.setBackgroundResource(R.drawable.ic_field_convenience_icon);
                }
                // The fault count is derived as total sockets minus idle minus occupied; for
                // example socketnum 12, idlesocketnum 3 and articlenum 7 give 12 - 3 - 7 = 2.
                // optInt turns a missing field into 0, so a row with no counts shows 0, 0, 0.
                int cabinetNum = json.optInt("socketnum");
                int idleTableNum = json.optInt("idlesocketnum");
                int countTableNum = json.optInt("articlenum");
                int errorTableNum = cabinetNum - idleTableNum - countTableNum;
                holder.normalNumTextView.setText(countTableNum + "");
                holder.emptyNumTextView.setText(idleTableNum + "");
                holder.faultNumTextView.setText(errorTableNum + "");
                // The row's JSON is stored as the view tag so that the shared delete and edit
                // listeners know which device was pressed.
                holder.delRelativeLayout.setTag(json);
                holder.delRelativeLayout.setOnClickListener(mDeleteClickListener);
                holder.editRelativeLayout.setTag(json);
                holder.editRelativeLayout.setOnClickListener(mEditClickListener);
            }catch (Exception e){
                e.printStackTrace();
            }
            return convertView;
        }
    };

    /**
     * Builds the removal prompt from the row's serial and its place name, then passes the serial
     * and the place id to the confirmation dialog.
     */
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            try{
                JSONObject json = (JSONObject) v.getTag();
                String sn = json.optJSONObject("sharedpanel").optString("panelequipmentsn");
                String name = json.optJSONObject("place").optString("name");
                String placeid = json.optJSONObject("place").optString("placeid");
                String msg = "是否将小魔柜" + sn + "从“"+ name + "”移除";
                showRemoveCabinetDialog(msg, sn, placeid);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the row's place through MainUitl.showLocation, using the coordinates held in
     * InvestorNewMainActivity's static fields. The put writes "markType" into the nested "place"
     * object, which is the same object held in mItems. A row without "place" throws here and the
     * exception is only logged.
     */
    private View.OnClickListener mEditClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            try{
                JSONObject json = (JSONObject) v.getTag();
                JSONObject fieldJson = json.optJSONObject("place");
                fieldJson.put("markType", "cabinet");
                MainUitl.showLocation(FieldDetailsActivity.this, fieldJson, InvestorNewMainActivity.mCurrentLatitude, InvestorNewMainActivity.mCurrentLongitude);
            }catch (Exception e){
                try {
                    e.printStackTrace();
                }catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * Caches a row's child views so getView can rebind a recycled view without calling
     * findViewById again.
     */
    class ViewHolder {
        TextView snTextView, typeTextView, addressTextView, normalNumTextView, faultNumTextView, emptyNumTextView;
        RelativeLayout delRelativeLayout, editRelativeLayout;
        ImageView iconImageView;
        LinearLayout numLinearLayout;

    }

    /**
     * Posts the site id and, on reply, replaces mDeviceJson with the response's "record" object
     * and redraws the header on the UI thread. A network failure is ignored, so the header keeps
     * what it last showed. A reply without "record" sets mDeviceJson to null.
     */
    private void getFieldDetails(){
        try{
            JSONObject json = new JSONObject();
            json.put("placeid", mPlaceid);
            ServiceApi.getFieldDetails(User.get(this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        mDeviceJson = json.optJSONObject("record");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                upDateView();
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the paged request with the page number and a page size of 10, both sent as strings,
     * and the site id nested under "entity". The seq captured here is compared on the UI thread
     * before any row is appended. Only page 1 raises mRequestSeq, so requests for later pages
     * reuse the current value and their replies are kept. For example, if onResume runs twice
     * quickly, the first request holds seq 1 and the second seq 2, and a late reply for seq 1 is
     * dropped rather than added to the second list.
     */
    private void getFieldListNew(String page) {
        if("1".equals(page)){
            mRequestSeq++;
        }
        final int seq = mRequestSeq;
        try{
            JSONObject json = new JSONObject();
            json.put("current", page);
            json.put("size", "10");
            JSONObject entity = new JSONObject();
            entity.put("placeid", mPlaceid);
            json.put("entity", entity);
            ServiceApi.getFieldDeviceList(User.get(this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // The page count is stored even when this reply is later discarded by the
                        // sequence check.
                        mToltal = getPageTotal(json.optInt("total"));
                        final JSONArray list = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(seq != mRequestSeq){
                                    return;
                                }
                                // Rows are appended, not replaced, so page 1 depends on onResume
                                // having cleared mItems first.
                                if(list != null && list.length() > 0){
                                    for(int i = 0; i < list.length(); i++){
                                        JSONObject items = list.optJSONObject(i);
                                        mItems.add(items);
                                    }
                                }
                                if(mItems.size() > 0){
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                }else{
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for a page with a different request shape: an integer "currentPage" parsed from the
     * page string, an integer size of 10, "fortest" false and a top-level "placeid". The reply is
     * read from "data.total" and "data.list". Unlike getFieldListNew, rows are appended inside the
     * network callback itself and there is no sequence check. A non-numeric page makes
     * Integer.valueOf throw, which the outer catch only logs.
     */
    private void getDevicesListOnType(String page) {
        try{
            JSONObject json = new JSONObject();
            json.put("currentPage", Integer.valueOf(page));
            json.put("size", 10);
            json.put("fortest", false);
            json.put("placeid", mPlaceid);
            ServiceApi.getDevicesListOnType(User.get(this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject rootJSON = json.optJSONObject("data");
                        mToltal = getPageTotal(rootJSON.optInt("total"));
                        JSONArray list = rootJSON.optJSONArray("list");
                        if(list != null && list.length() > 0){
                            for(int i = 0; i < list.length(); i++){
                                JSONObject items = list.optJSONObject(i);
                                mItems.add(items);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mItems.size() > 0){
                                    mListViewRelativeLayout.setVisibility(View.VISIBLE);
                                    mEmptyLinearLayout.setVisibility(View.GONE);
                                }else{
                                    mListViewRelativeLayout.setVisibility(View.GONE);
                                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rounds up to whole pages of 10: a total of 25 gives 25 / 10 = 2 plus 1 for the remainder, so
     * 3 pages; 20 gives exactly 2; 0 gives 0.
     */
    private int getPageTotal(int total){
        int num = 0;
        num = total / 10;
        if(total % 10 > 0){
            num += 1;
        }
        return num;
    }

    /**
     * Sends the serial together with mPlaceid. On a code-200 reply the list is updated locally
     * instead of being reloaded: the first row whose serial matches, compared case-insensitively,
     * is removed. If no row matches, the list stays the same but the adapter is still refreshed.
     */
    private void removeFieldDevice(final String sn, String placeid){
        try{
            JSONObject json = new JSONObject();
            json.put("panelequipmentsn", sn);
            json.put("placeid", mPlaceid);
            ServiceApi.removeFieldDevice(User.get(this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure closes the progress dialog and shows a toast asking the
                    // user to check the connection; mItems is left as it was.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "删除失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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
                                // The server reports success through "code" 200; any other code
                                // shows the server's "message" text and leaves the row in the
                                // list.
                                if(json.optInt("code") == 200){
                                    Toast.makeText(getApplication(), "删除成功", Toast.LENGTH_SHORT).show();
                                    int index = -1;
                                    for(int i = 0; i < mItems.size(); i ++){
                                        JSONObject itemJson = mItems.get(i);
                                        String itemSn = itemJson.optJSONObject("sharedpanel").optString("panelequipmentsn");
                                        if(itemSn.equalsIgnoreCase(sn)){
                                            index = i;
                                            break;
                                        }
                                    }
                                    if(index > -1) mItems.remove(index);
                                    mAdapter.notifyDataSetChanged();
                                }else{
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e){
                        // A body that cannot be read or parsed still closes the progress dialog,
                        // so the spinner never stays on screen after a reply arrives.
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
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the requested state as the string "true" or "false" together with the current user's
     * id. On success the site record is fetched again, so the header and checkbox show the
     * server's values. On a network failure or a non-200 code the checkbox is flipped back to the
     * state it had before the user tapped.
     */
    private void upDateField(final boolean isOpen){
        try{
            JSONObject json = new JSONObject();
            json.put("placeid", mPlaceid);
            json.put("enabled", Boolean.toString(isOpen));
            json.put("editoruserid", User.get(this).getUserId());
            ServiceApi.upDateField(User.get(this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            mOpenCheckBox.setChecked(!isOpen);
                            Toast.makeText(getApplication(), R.string.field_add_net_work_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        // The inner catch covers failures when posting the UI update; the outer
                        // one covers a body that cannot be read or parsed. Both close the dialog
                        // and show the same parse-error message.
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    if(json.optInt("code") == 200){
                                        getFieldDetails();
                                        Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
                                    }else{
                                        mOpenCheckBox.setChecked(!isOpen);
                                        Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception e){
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With location permission missing, both branches make the same request for fine and coarse
     * location and return without locating, so navigation starts only from a later tap once
     * permission is granted. With permission present it sets up the client, shows the progress
     * dialog, then starts a fix; startLocation must come after initLocation because the client is
     * created there.
     */
    private void navigation(){
        //如果没有授予权限，就去提示用户请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                //开始请求权限
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            initLocation();
            showDialog(getString(R.string.release_location_tip));
            mlocationClient.startLocation();
        }
    }

    /**
     * Any client left from an earlier tap is destroyed before a new one is made, so repeated taps
     * do not leave several clients running; the listener must be set before startLocation is
     * called.
     */
    private void initLocation() {
        if (mlocationClient != null) mlocationClient.onDestroy();
        mlocationClient = new AMapLocationClient(getApplication());
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    /**
     * Configures a single high-accuracy fix that includes address data and rejects mock locations;
     * because setOnceLocation is true, the client stops after the first result.
     */
    private void setUpMap() {
        mLocationOption = new AMapLocationClientOption();

        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //设置是否需要显示地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(true);
        //不允许模拟位置
        mLocationOption.setMockEnable(false);

        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * The progress dialog is closed on the UI thread for any non-null result. Only error code 0
     * goes on to show the site's location with the device coordinates; other codes just close the
     * dialog. mDeviceJson receives "markType" before it is handed to MainUitl.showLocation, and a
     * null mDeviceJson throws here and is only logged.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });
                try{
                    if (amapLocation.getErrorCode() == 0) {
                        mDeviceJson.put("markType", "cabinet");
                        MainUitl.showLocation(FieldDetailsActivity.this, mDeviceJson, amapLocation.getLatitude(), amapLocation.getLongitude());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };
}
