/*
 * Shows the "more" screen: a header with the user's name, avatar, role label and two wallet
 * balances, above a grid of feature entries loaded from string-array resources and padded to a
 * multiple of three. onCreate and onResume parse the stored user-info JSON into mUserType, a 0 to
 * 8 role code. That code chooses the grid's resource array and the role label, and is handed to
 * the role-switch dialog. A grid tap either opens a handler through an implicit intent keyed by
 * the entry's type or, for lease and release, first queries the server and opens a list screen
 * when records exist. A header tap opens login when there is no token, or the role-switch dialog,
 * whose confirmed switch calls the server and on success tears down devices and messaging before
 * starting SwitchActivity. Network callbacks run off the UI thread and return to it with
 * runOnUiThread before touching views or dialogs.
 */
package com.dortevex.xmj.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.apply.ApplyActivity;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.login.LoginActivity;
import com.dortevex.xmj.release.ReleaseListActivity;
import com.dortevex.xmj.release.UserInfoReleaseRecordActivity;
import com.dortevex.xmj.userinfo.UserInfoMetaData;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.SwitchUserDialog;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the header views and its own item-click listener for the
 * grid, so onClick and onItemClick below receive every tap on this screen.
 */
public class NormalMoreActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView mGridView;
    /**
     * Grid model. A real entry is a Bundle with the keys type, name and typeIcon, taken from three
     * consecutive strings of a resource array; a padding entry holds only a null name. The adapter
     * and onItemClick both index into it by grid position.
     */
    private List<Bundle> mTypes = new ArrayList<>();
    private RelativeLayout mBlackRelativeLayout;
    private ImageView mUserIconImageView;
    private RelativeLayout mUserRelativeLayout;
    private SwitchUserDialog mSwitchUserDialog;
    private TextView mUserTypeTextView, mBalanceTextView, mUmbrellaBalanceTextView, mUserNameTextView;
    /**
     * Role code: 0 role, 1 investor, 2 landlord or repairman, 3 partner, 4 tester, 5 shipper, 6
     * dispatcher, 7 field repairman, 8 factory repairman. It is 0 when logged out, and keeps its
     * previous value when the stored type matches none of these.
     */
    private int mUserType;
    /**
     * Stored user-info JSON, parsed on create and on resume; it stays null while logged out, and
     * switchUser then sends a null role id.
     */
    private JSONArray mUserArray;
    /**
     * Holds only the most recently shown progress dialog, which is the one disDialog dismisses.
     */
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_more);
        // On API 21 and later the layout extends under a transparent status bar, so the header
        // draws up to the top edge of the screen.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        hideToolBar();
        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        mUserIconImageView = (ImageView) findViewById(R.id.userIconImageView);
        mUserNameTextView = (TextView) findViewById(R.id.userNameTextView);
        mUserRelativeLayout = (RelativeLayout) findViewById(R.id.userRelativeLayout);
        mUserTypeTextView = (TextView) findViewById(R.id.userTypeTextView);
        mBalanceTextView = (TextView) findViewById(R.id.balanceTextView);
        mUmbrellaBalanceTextView = (TextView) findViewById(R.id.umbrellaBalanceTextView);
        mGridView = (GridView) findViewById(R.id.gridView);
        // The adapter reads mTypes live, and the grid is not laid out until onCreate returns, so
        // the entries added later by getHomeDeviceTypes appear without a notify call.
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mBlackRelativeLayout.setOnClickListener(this);
        mUserIconImageView.setOnClickListener(this);
        mUserRelativeLayout.setOnClickListener(this);

        // A non-null token is the logged-in test used throughout this class; the name set here can
        // later be replaced by the stored nickname in getDBUserInfo.
        if (User.get(NormalMoreActivity.this).getUserToken() != null) {
            mUserNameTextView.setText(User.get(NormalMoreActivity.this).getUsername());
        } else {
            mUserNameTextView.setText("未登录");
        }

        try {
            if (User.get(this).getUserToken() != null) {
                // Each branch calls getUserType again. The first match in this order wins, and
                // both landlord and repairman map to code 2.
                mUserArray = new JSONArray(User.get(this).getUserInfo());
                if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                    mUserType = 0;
                } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                    mUserType = 1;
                } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) ||
                        UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                    mUserType = 2;
                } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                    mUserType = 3;
                } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                    mUserType = 4;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                    mUserType = 5;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
                    mUserType = 6;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FIELDREPAIRMAN)) {
                    mUserType = 7;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)) {
                    mUserType = 8;
                }
                MainUitl.getUserTypeList(this);
            } else {
                // Logged-out users get code 0, which selects the default or new-app grid
                // resources.
                mUserType = 0;
            }
            // The grid is built only here. onResume updates mUserType and the label, but it never
            // rebuilds the entries.
            getHomeDeviceTypes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every return to the screen. When logged in, it re-derives the role code, sets the
     * role label, loads name, avatar and seed flags from the local user-info table, and requests
     * the wallet balances. When logged out, the header is left unchanged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (User.get(this).getUserToken() != null) {
            try {
                // Same mapping as in onCreate, repeated so that the code reflects any change to
                // the stored user info since creation.
                mUserArray = new JSONArray(User.get(this).getUserInfo());
                if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                    mUserType = 0;
                } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                    mUserType = 1;
                } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) ||
                        UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                    mUserType = 2;
                } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                    mUserType = 3;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                    mUserType = 4;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                    mUserType = 5;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
                    mUserType = 6;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FIELDREPAIRMAN)) {
                    mUserType = 7;
                }else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)) {
                    mUserType = 8;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only codes 4, 5, 7 and 8 set a label here. Any other code leaves the view's existing
            // text, and getDBUserInfo may overwrite it right after.
            if(mUserType == 4){
                mUserTypeTextView.setText("测试员");
            }else if(mUserType == 5){
                mUserTypeTextView.setText("出货员");
            }else if(mUserType == 7){
                mUserTypeTextView.setText("现场维修员");
            }else if(mUserType == 8){
                mUserTypeTextView.setText("工厂维修员");
            }
            // getNewWalletInfo only starts an asynchronous request, so the balances change later
            // on the UI thread, after getDBUserInfo has already updated the header.
            try {
                getDBUserInfo();
                getNewWalletInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The back area goes through onBackPressed. The avatar and the user row share one action: role
     * switching when logged in, otherwise the login screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.blackRelativeLayout:
                onBackPressed();
                break;
            case R.id.userIconImageView:
            case R.id.userRelativeLayout:
                if (User.get(NormalMoreActivity.this).getUserToken() != null) {
                    showSwitchDialog();
                } else {
                    startActivity(new Intent(NormalMoreActivity.this, LoginActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes a grid tap by the entry's type string. Logged-out users can reach only setting and
     * search; every other entry sends them to login. For a logged-in user, lease and release query
     * the server first when IS_NEW_APP is set and show a tip dialog otherwise. All other types go
     * straight to startActivityForType.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            Bundle bundle = mTypes.get(i);
            if (User.get(NormalMoreActivity.this).getUserToken() == null) {
                // Padding cells carry no type, so getString returns null and equalsIgnoreCase
                // throws. The catch at the end prints it, and tapping a blank cell does nothing.
                if (bundle.getString("type").equalsIgnoreCase("setting") || bundle.getString("type").equalsIgnoreCase("search")) {
                    startActivityForType(bundle.getString("type"));
                } else {
                    startActivity(new Intent(NormalMoreActivity.this, LoginActivity.class));
                }
            } else {
                // lease looks up records where this user is the demander, and release looks up
                // those where the user is the supplier. The progress dialog shown first is
                // dismissed by whichever callback path finishes.
                if (bundle.getString("type").equalsIgnoreCase("lease")) {
                    if (MyApplication.IS_NEW_APP) {
                        showDialog("正在获取发布信息");
                        getUserReleaseRecordNew(bundle.getString("type"));
                    } else {
                        showMsgDialog("一代小魔夹不支持发布，请在个人设置页面，小魔夹M4S关闭");
                    }
                } else if (bundle.getString("type").equalsIgnoreCase("release")) {
                    if (MyApplication.IS_NEW_APP) {
                        showDialog("正在获取发布信息");
                        getReleaseDevicesNew(bundle.getString("type"));
                    } else {
                        showMsgDialog("一代小魔夹不支持发布，请在个人设置页面，小魔夹M4S关闭");
                    }
                } else {
                    startActivityForType(bundle.getString("type"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress and tip dialogs so they do not outlive this activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * Picks one string array by precedence: the default list, replaced by the new-app list when
     * IS_NEW_APP is set, then replaced by the tester list for code 4 or the factory list for code
     * 5. The array is read as triples of type, name and icon name. Entries are appended rather
     * than replaced, so a second call would duplicate them.
     */
    public void getHomeDeviceTypes() {
        String[] types = getResources().getStringArray(R.array.normal_more_item);
        if (MyApplication.IS_NEW_APP) {
            types = getResources().getStringArray(R.array.normal_more_new_item);
        }
        if (mUserType == 4) {
            types = getResources().getStringArray(R.array.test_more_item);
        } else if (mUserType == 5) {
            types = getResources().getStringArray(R.array.factory_more_item);
        }
        // The bound length - 2 stops before an incomplete triple. With 10 strings, i takes 0, 3
        // and 6, giving three entries, and the tenth string is ignored.
        for (int i = 0; i < types.length - 2; i += 3) {
            Bundle bundle = new Bundle();
            bundle.putString("type", types[i]);
            bundle.putString("name", types[i + 1]);
            bundle.putString("typeIcon", types[i + 2]);
            mTypes.add(bundle);
        }

        // Pads the list to a multiple of three with blank entries. 7 entries leave remainder 1 and
        // gain two blanks; 8 leave remainder 2 and gain one; both end at 9. An empty list stays
        // empty.
        if (mTypes.size() % 3 != 0) {
            if (mTypes.size() % 3 == 1) {
                Bundle bundle = new Bundle();
                bundle.putString("name", null);
                Bundle bundle1 = new Bundle();
                bundle1.putString("name", null);
                mTypes.add(bundle);
                mTypes.add(bundle1);
            } else if (mTypes.size() % 3 == 2) {
                Bundle bundle = new Bundle();
                bundle.putString("name", null);
                mTypes.add(bundle);
            }
        }
    }

    /**
     * Builds an implicit intent whose data is an iot URI with the xmpp_host string as host and
     * whose MIME type is application/ plus the type, for example application/setting. setPackage
     * limits resolution to this app's own components; if none declares a matching filter,
     * startActivity throws ActivityNotFoundException.
     */
    private void startActivityForType(String type) {
        Intent intent = new Intent();
        intent.setDataAndType(Uri.parse("iot://" + getString(R.string.xmpp_host)), "application/" + type);
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    /**
     * Adapter over mTypes: the count and items come straight from the list, and item ids are
     * simply positions.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTypes.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled cells reuse the ViewHolder stored in the view's tag, so findViewById runs
            // only when a cell is first inflated.
            ViewHolder viewHolder = null;
            if (view == null) {
                // Inflated with a null parent, so the grid does not apply the layout params
                // declared on item_more's root view.
                view = getLayoutInflater().inflate(R.layout.item_more, null);
                viewHolder = new ViewHolder();
                viewHolder.iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Bundle bundle = mTypes.get(i);
            // Both branches set the text and the background, because a recycled cell may still
            // show a previous entry's name and icon.
            if (bundle.getString("name") != null) {
                viewHolder.nameTextView.setText(bundle.getString("name"));
                // The icon is resolved by drawable name from typeIcon. An unknown name yields 0,
                // and setBackgroundResource(0) removes the background.
                int key = getResources().getIdentifier(bundle.getString("typeIcon"), "drawable", getPackageName());
                viewHolder.iconImageView.setBackgroundResource(key);
            } else {
                viewHolder.nameTextView.setText("");
                // Padding cells show empty text on a white background.
                viewHolder.iconImageView.setBackgroundColor(Color.WHITE);
            }
            return view;
        }
    };

    /**
     * Caches the two child views of one grid cell; stored as that cell's tag.
     */
    class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView;
    }

    /**
     * Reads the first row of the local user-info table whose phone column equals the stored
     * username, and updates the header from it. The nickname replaces the name, head_url loads a
     * circular avatar, and the seed_user and shoot_user flags set the role label. With no matching
     * row, the cursor is just closed and the header keeps its values.
     */
    private void getDBUserInfo() {
        try {
            Cursor cursor = getContentResolver().query(UserInfoMetaData.CONTENT_URI, null,
                    "phone=?", new String[]{User.get(NormalMoreActivity.this).getUsername()}, null);
            if (cursor.moveToFirst()) {
                String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                if (nickname != null) {
                    mUserNameTextView.setText(nickname);
                }

                String headUrl = cursor.getString(cursor.getColumnIndex("head_url"));
                if (headUrl != null) {
                    ImageLoaderUtil.getInstance().disCircularIcon(this, headUrl, mUserIconImageView);
                }

                boolean seedUser = cursor.getInt(cursor.getColumnIndex("seed_user")) == 1;
                boolean shootUser = cursor.getInt(cursor.getColumnIndex("shoot_user")) == 1;
                // shoot_user is checked after seed_user, so when both are 1 the shoot label is the
                // one shown. Either flag overrides the label set in onResume.
                if (seedUser == true) {
                    mUserTypeTextView.setText("种子用户");
                }

                if (shootUser == true) {
                    mUserTypeTextView.setText("萌芽用户");
                }

            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the user id to the wallet endpoint and, on success, fills the balance views. Network
     * failures are ignored, so the previous balances stay on screen.
     */
    private void getNewWalletInfo() {
        try {
            JSONObject objects = new JSONObject();
            objects.put("userid", User.get(NormalMoreActivity.this).getUserId());
            ServiceApi.getNewWalletInfo(User.get(NormalMoreActivity.this).getUserToken(), objects.toString(), new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        // The body is read and parsed on the callback thread; views are touched
                        // only inside the runOnUiThread block below.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        final JSONArray records = jsonObject.optJSONArray("records");
                        // Needs both code 200 and a records array; otherwise nothing on screen
                        // changes.
                        if (jsonObject.optInt("code") == 200 && records != null) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Each record is matched on articleproductmodel and fortest.
                                    // Test users take only records with fortest true, others only
                                    // those with fortest false. Of the three model codes, the
                                    // first two count only when IS_NEW_APP is set (the first fills
                                    // mBalanceTextView, the second mUmbrellaBalanceTextView), and
                                    // the third counts only when IS_NEW_APP is not set, filling
                                    // mBalanceTextView. If several records match the same view,
                                    // the last one in the array wins.
                                    for (int i = 0; i < records.length(); i++) {
                                        JSONObject object = records.optJSONObject(i);
                                        if (User.get(NormalMoreActivity.this).isUserTest()) {
                                            if (object.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mUmbrellaBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                if (object.optBoolean("fortest") && !MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            }
                                        } else {
                                            if (object.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (!object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (!object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mUmbrellaBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                if (!object.optBoolean("fortest") && !MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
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
     * Requests the first page of up to 10 release records where this user is the supplier. On
     * every path, the progress dialog is dismissed on the UI thread and the user is sent on: to
     * ReleaseListActivity when at least one record comes back, otherwise to the handler for the
     * given type.
     */
    private void getReleaseDevicesNew(final String type) {
        try {
            JSONObject objects = new JSONObject();
            JSONObject watchJson = new JSONObject();
            watchJson.put("supplieruserid", User.get(NormalMoreActivity.this).getUserId());
            objects.put("current", "1");
            objects.put("size", "10");
            objects.put("entity", watchJson);
            ServiceApi.getReleaseRecordNew(User.get(NormalMoreActivity.this).getUserToken(), objects.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            startActivityForType(type);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only the records array decides the outcome; a body without it is treated
                    // like an empty result.
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        final JSONArray records = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                if (records != null && records.length() > 0) {
                                    startActivity(new Intent(NormalMoreActivity.this, ReleaseListActivity.class));
                                } else {
                                    startActivityForType(type);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                startActivityForType(type);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                    startActivityForType(type);
                }
            });
        }
    }

    /**
     * Same flow as getReleaseDevicesNew, but it filters on this user as demander, sorts by
     * releasedate descending, and opens UserInfoReleaseRecordActivity when records exist.
     */
    private void getUserReleaseRecordNew(final String type) {
        try {
            JSONObject objects = new JSONObject();
            JSONObject watchJson = new JSONObject();
            watchJson.put("demanderuserid", User.get(NormalMoreActivity.this).getUserId());
            objects.put("current", "1");
            objects.put("size", "10");
            objects.put("sort", "desc");
            objects.put("entity", watchJson);
            objects.put("order", "releasedate");
            ServiceApi.gerUserReleaseRecordNew(User.get(NormalMoreActivity.this).getUserToken(), objects.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            startActivityForType(type);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        final JSONArray records = json.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                if (records != null && records.length() > 0) {
                                    startActivity(new Intent(NormalMoreActivity.this, UserInfoReleaseRecordActivity.class));
                                } else {
                                    startActivityForType(type);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                startActivityForType(type);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                    startActivityForType(type);
                }
            });
        }
    }

    /**
     * Sets SwitchActivity.USER_TYPE to the requested role before the request is sent, so the field
     * already holds the new role even if the switch then fails. The role id comes from the stored
     * user info and is null when none was parsed. The caller has already shown the progress
     * dialog, which every callback path dismisses.
     */
    private void switchUser(String role) {
        SwitchActivity.USER_TYPE = role;
        String roleId = null;
        if (mUserArray != null) {
            roleId = UserInfoUtil.getUserTypeId(mUserArray, role);
        }
        Map<String, String> param = new HashMap<>();
        param.put("token", User.get(this).getUserToken());
        param.put("userroleid", roleId);
        ServiceApi.switchUser(param, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.user_setting_switch_user_network, Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {
                                // On success, the local session is torn down in order: each known
                                // device is messaged and disconnected, all device rows are marked
                                // offline, the Bluetooth service stops and is unbound, the proxy
                                // is uninitialised, the app is stopped, and messaging logs out.
                                // SwitchActivity starts last.
                                disConnecDevice();
                                upOnline();
                                // A separate try block keeps a failure in the Bluetooth service
                                // teardown from skipping the steps after it.
                                try {
                                    if (BluetoothControl.getInstance().getApplicationService() != null) {
                                        // stopConnection is called only when auto connection is
                                        // on; stopLoginRunnable and unBine run whenever the
                                        // service exists.
                                        if (MyApplication.IS_AUTO_CONNECTION) {
                                            BluetoothControl.getInstance().getApplicationService().stopConnection();
                                        }
                                        BluetoothControl.getInstance().getApplicationService().stopLoginRunnable();
                                        BluetoothControl.getInstance().unBine();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    LeProxy.getInstance().unInitBluetoothControl(getApplication());
                                    stopApp();
                                    // The inner try means a failure while logging out of RongIM or
                                    // cancelling notification 888888 still resets the connection
                                    // flag and opens SwitchActivity.
                                    try {
                                        DeviceProvider.mIsLoseAram = true;
                                        RongIM.getInstance().disconnect();
                                        RongIM.getInstance().logout();
                                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        manager.cancel(888888);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    MainUitl.mIsRongIMConnection = false;
                                    startActivity(new Intent(getApplication(), SwitchActivity.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any code other than 200 is reported with the
                                // user_setting_is_current_user message.
                                Toast.makeText(getApplication(), R.string.user_setting_is_current_user, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.user_setting_switch_user_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a new progress dialog with the given message and keeps only its reference, so each
     * call should be paired with disDialog before the next one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing when no dialog was ever shown; an exception from dismiss is printed and
     * ignored.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a tip dialog in which both buttons simply close it. The reference is kept so onDestroy
     * can dismiss it if it is still showing.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(NormalMoreActivity.this, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onRightBtnClick(Dialog dialog, String newPass) {
                dialog.dismiss();
            }

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * Builds the role-switch dialog from the roles present in the stored user info and the current
     * role code. On confirm, choosing the current code shows a toast. Choosing another code
     * switches through the server only when the user holds that role, except that code 0 always
     * switches and code 1 opens ApplyActivity when the investor role is missing. Codes 2 to 8
     * without the role do nothing.
     */
    private void showSwitchDialog() {
        final boolean investor = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_INVESTOR);
        // The field flag combines landlord and repairman, matching code 2 in onCreate and
        // onResume.
        final boolean field = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_LANDLORD) || UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_REPAIRMAN);
        boolean shareMore = false;
        final boolean partner = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_PARTNER);
        final boolean shipper = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_SHIPPER);
        final boolean isDispatcher = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_DISPATCHER);
        final boolean test = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_TESTER);
        final boolean isFieldRepairman = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_FIELDREPAIRMAN);
        final boolean isFactoryRepair = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_FTYREPAIRMAN);

        mSwitchUserDialog = new SwitchUserDialog(NormalMoreActivity.this, mUserType, investor, field, partner, shipper,
                isDispatcher, test, isFieldRepairman, isFactoryRepair, new SwitchUserDialog.DialogClickListener() {

            @Override
            public void onOkListener(Dialog dialog, int userType) {
                dialog.dismiss();
                if (userType == mUserType) {
                    Toast.makeText(getApplication(), R.string.user_setting_has_current_user, Toast.LENGTH_SHORT).show();
                } else {
                    if (userType == 0) {
                        if (mUserType != 0) {
                            showDialog(getString(R.string.user_setting_switch_tip));
                            switchUser(UserInfoUtil.TYPE_ROLE);
                        }
                    } else if (userType == 1) {
                        if (mUserType != 1) {
                            if (investor) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_INVESTOR);
                            } else {
                                // The apply screen receives the investor role string as an extra
                                // so it knows which role is being requested.
                                Intent i = new Intent(NormalMoreActivity.this, ApplyActivity.class);
                                i.putExtra("com.dortevex.EXTRA_TYPE", UserInfoUtil.TYPE_INVESTOR);
                                NormalMoreActivity.this.startActivity(i);
                            }
                        }
                    } else if (userType == 2) {
                        if (mUserType != 2) {
                            if (field) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                // Landlord is preferred over repairman when the user holds both
                                // roles.
                                if (UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_LANDLORD)) {
                                    switchUser(UserInfoUtil.TYPE_LANDLORD);
                                } else {
                                    switchUser(UserInfoUtil.TYPE_REPAIRMAN);
                                }
                            }
                        }
                    } else if (userType == 3) {
                        if (mUserType != 3) {
                            if (partner) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_PARTNER);
                            }
                        }
                    }else if (userType == 4) {
                        if (mUserType != 4) {
                            if (test) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_TESTER);
                            }
                        }
                    }else if (userType == 5) {
                        if (mUserType != 5) {
                            if (shipper) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_SHIPPER);
                            }
                        }
                    }else if (userType == 6) {
                        if (mUserType != 6) {
                            if (isDispatcher) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_DISPATCHER);
                            }
                        }
                    }else if (userType == 7) {
                        if (mUserType != 7) {
                            if (isFieldRepairman) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_FIELDREPAIRMAN);
                            }
                        }
                    }else if (userType == 8) {
                        if (mUserType != 8) {
                            if (isFactoryRepair) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_FTYREPAIRMAN);
                            }
                        }
                    }
                }
            }

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        mSwitchUserDialog.show();
    }

    /**
     * For each row of the device table, sends the bytes of rent:true to that device's jid through
     * LeProxy, then disconnects it by the upper-cased jid. The cursor is closed once every row has
     * been handled.
     */
    private void disConnecDevice() {
        Cursor cursor = getCursor();
        while (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            LeProxy.getInstance().send(jid, "rent:true".getBytes(), true);
            LeProxy.getInstance().disconnect(jid.toUpperCase());
        }
        cursor.close();
    }

    /**
     * Marks every device row offline with rssi 0; the null selection makes the update apply to all
     * rows.
     */
    private void upOnline() {
        ContentValues values = new ContentValues();
        values.put("online", false);
        values.put("rssi", 0);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, null, null);
    }

    /**
     * Returns every column of every row in the device table; the caller owns the cursor and must
     * close it.
     */
    private Cursor getCursor() {
        return getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);

    }
}
