package com.dortevex.xmj.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.core.IntentConstant;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.login.LoginActivity;
import com.dortevex.xmj.redenvelopes.OpenTransferRedEnvelopesActivity;
import com.dortevex.xmj.rongim.ConversationActivity;
import com.dortevex.xmj.rongim.RongImLockUtil;
import com.dortevex.xmj.util.LocationUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.QRDialog;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for the search-tip adapter, the tip list, input-tip queries, route
 * searches and camera moves, so all these callbacks work on the same shared fields: the current
 * and anchor coordinates, the four mark lists, mMarkJson and the panel views. The many view fields
 * below are bound once in initView and never rebound, so every method here assumes initView has
 * already run.
 */
public class NearDeviceActivity extends BaseActivity implements View.OnClickListener, SearchAdapter.OnLocationStateListener, AdapterView.OnItemClickListener, Inputtips.InputtipsListener,
        RouteSearch.OnRouteSearchListener, AMap.OnCameraChangeListener {

    // 扫码请求码
    private static final int REQUEST_MAC_CODE = 880;

    // 地图
    private MapView mMapView;
    // 地图
    private AMap mAMap;
    // 定位
    private MyLocationStyle myLocationStyle;
    // 地址
    private String mCity;
    // 地图UI设置
    private UiSettings mUiSettings;

    // 返回
    private RelativeLayout mBlackActivityRelativeLayout;

    // 规划线路
    private ImageView mNavigationImageView;

    // 输入布局
    private RelativeLayout mInputRelativeLayout;
    // 输入提示
    private TextView mInputTipTextView;

    // 选择布局
    private RelativeLayout mSelectorRelativeLayout;
    // 城市
    private TextView mCityTextView;

    // 扫码
    private RelativeLayout mScanRelativeLayout;

    // 当前定位
    private RelativeLayout mCurrentLocationRelativeLayout;

    // 搜索布局
    private LinearLayout mSearchLinearLayout;
    // 搜索空白布局
    private RelativeLayout mBlackRelativeLayout;
    // 输入搜索
    private EditText mInputEditText;
    // 搜索框布局
    private RelativeLayout mSearchRelativeLayout;
    // 收索列表布局
    private LinearLayout mListviewLinearLayout;
    // 地址布局
    private LinearLayout mAddressLinearLayout;
    // 当前位置信息
    private TextView mCurrentAddressTextView;
    // 距离布局
    private RelativeLayout mDistanceRelativeLayout;
    // 综合用户驾驶布局
    private RelativeLayout mDriverLinearLayout;
    //  有载信息布局
    private LinearLayout mKnowLoadLinearLayout;
    // 距离
    private TextView mDistanceTextView;
    // 时间
    private TextView mTimeLongTextView;
    // 未载信息
    private TextView mUnKnowLoadTextView;
    // 关闭驾驶
    private RelativeLayout mCloseDriveRelativeLayout;
    // 头像
    private ImageView mHeadPortraitImageView;
    // 消息
    private RelativeLayout mMsgRelativeLayout;
    /**
     * Icon inside the message button of the public-offer panel; showMarkInfo swaps its drawable to
     * the dimmed variant when the offer belongs to the signed-in user, and back to the normal one
     * otherwise.
     */
    private ImageView mMsgImageView;
    // 呼叫
    private RelativeLayout mCallRelativeLayout;
    /**
     * Icon inside the call button of the public-offer panel, swapped by showMarkInfo together with
     * the message icon whenever a public record is shown.
     */
    private ImageView mCallImageView;
    // 位置
    private RelativeLayout mLocationRelativeLayout;
    // 二维码
    private RelativeLayout mQrRelativeLayout;
    // 用户姓名
    private TextView mNickNameTextView;
    /**
     * Five star images of the public-offer panel; setStarLevel lights the first n of them and
     * resets the rest, so the order of these five fields is the order of the stars.
     */
    private ImageView mStar1ImageView;
    private ImageView mStar2ImageView;
    private ImageView mStar3ImageView;
    private ImageView mStar4ImageView;
    private ImageView mStar5ImageView;
    // 雨伞SN
    private TextView mSnTextView;
    // 雨伞需求
    private TextView mPublicNeedTextView;
    // 雨伞故障标识
    private ImageView mFaultImageView;
    // 雨伞归还点
    private TextView mAddressTextView;
    // 雨伞电量图片
    private ImageView mBatteryImageView;
    // 雨伞电量
    private TextView mBatteryTextView;
    // 红包布局
    private LinearLayout mRedEnvelopeLinearLayout;
    // 红包
    private TextView mRedEnvelopesTextView;

    // 人员布局
    private RelativeLayout mPersonDriverLinearLayout;
    // 人员头像
    private ImageView mPersonHeadPortraitImageView;
    // 人员昵称
    private TextView mPersonNickNameTextView;
    /**
     * Star images of the need panel, driven by setPersonStarLevel with the same first-n rule as
     * the offer panel's stars.
     */
    private ImageView mPersonStar1ImageView;
    private ImageView mPersonStar2ImageView;
    private ImageView mPersonStar3ImageView;
    private ImageView mPersonStar4ImageView;
    private ImageView mPersonStar5ImageView;
    // 人员需求
    private TextView mPersonNeedTextView;
    // 人员位置
    private TextView mPersonAddressTextView;
    // 人员红包布局
    private LinearLayout mPersonRedEnvelopeLinearLayout;
    // 红包
    private TextView mPersonRedEnvelopesTextView;

    // 类型选择布局
    private LinearLayout mSelectorLinearLayout;

    // 人员消息
    private RelativeLayout mPersonMsgRelativeLayout;
    /**
     * Icon inside the need panel's message button; showMarkInfo picks the dimmed or the normal
     * drawable by comparing the demander with the signed-in user.
     */
    private ImageView mPersonMsgImageView;
    // 人员呼叫
    private RelativeLayout mPersonCallRelativeLayout;
    /**
     * Icon inside the need panel's call button, switched together with the message icon above.
     */
    private ImageView mPersonCallImageView;
    // 人员定位
    private RelativeLayout mPersonLocationRelativeLayout;
    // 人员关闭
    private RelativeLayout mPersonCloseDriveRelativeLayout;

    // 柜机信息
    private RelativeLayout mCabinetDriveLinearLayout;
    // 柜机图片
    private ImageView mCabinetImageView;
    // 柜机名称
    private TextView mCabinetNameTextView;
    // 柜机离线提示
    private TextView mCabinetOfflineTipTextView;
    // 柜机SN
    private TextView mCabinetSnTextView;
    // 离线时间
    private TextView mCabinetTimeTextView;
    // 柜机地址
    private TextView mCabinetAddressTextView;
    // 雨伞标签
    private TextView mCabinetXmjTextView;
    // 空伞标签
    private TextView mCabinetEmptyTextView;
    // 故障标签
    private TextView mCabinetFaultTextView;
    // 故障标签布局
    private LinearLayout mCabinetFaultLinearLayout;
    // 规划图片
    private RelativeLayout mCabinetNavigationImageView;
    // 关闭
    private RelativeLayout mCabinetCloseDriveRelativeLayout;

    // 所有选择
    private RelativeLayout mAllSelectorRelativeLayout;
    /**
     * Label and underline of the All tab (type 1). Each tab shows its state only through the label
     * colour and the underline visibility; onCreate and setTypeSelectorView reset all four and
     * then mark one.
     */
    private TextView mAllSelectorTextView;
    private View mAllSelectorView;
    // 人员选择
    private RelativeLayout mPersonSelectorRelativeLayout;
    /**
     * Label and underline of the Person tab, which selects type 3 and shows only
     * mUmbrellaMarkList.
     */
    private TextView mPersonSelectorTextView;
    private View mPersonSelectorView;
    // 基站选择
    private RelativeLayout mXmjSelectorRelativeLayout;
    /**
     * Label and underline of the xmj tab, which selects type 2 and shows only mCabinetMarkList.
     */
    private TextView mXmjSelectorTextView;
    private View mXmjSelectorView;
    //  服务柜选择
    private RelativeLayout mCabinetSelectorRelativeLayout;
    /**
     * Label and underline of the Cabinet tab, which selects type 4 and shows only
     * mConvenienceMarkList.
     */
    private TextView mCabinetSelectorTextView;
    private View mCabinetSelectorView;
    // 确定
    private RelativeLayout mSelectorOkRelativeLayout;

    // 选择器布局
    private LinearLayout mTypeSelectorLinearLayout;

    // 0.5千米
    private RelativeLayout mM500RelativeLayout;
    /**
     * Label of the first distance option; setDistanceView turns it white when mDistance is "200",
     * the value this button sends.
     */
    private TextView mM500TextView;
    // 1千米
    private RelativeLayout mKm1RelativeLayout;
    private TextView mKm1TextView;
    // 2千米
    private RelativeLayout mKm2RelativeLayout;
    private TextView mKm2TextView;
    // 5千米
    private RelativeLayout mKm5RelativeLayout;
    private TextView mKm5TextView;

    // 电池选择布局
    private LinearLayout mBatteryLinearLayout;
    // 不限
    private RelativeLayout mAllButteryRelativeLayout;
    /**
     * Label of the no-limit battery option, highlighted while mBattery is null.
     */
    private TextView mAllBatteryTextView;
    // 电池70%
    private RelativeLayout mBattery70RelativeLayout;
    private TextView mBattery70TextView;
    // 电池80%
    private RelativeLayout mBattery80RelativeLayout;
    private TextView mBattery80TextView;
    // 电池90%
    private RelativeLayout mBattery90RelativeLayout;
    private TextView mBattery90TextView;

    // 资源选择布局
    private LinearLayout mNeedSelectorLinearLayout;
    // 需要租赁
    private RelativeLayout mNeedLeaseRelativeLayout;
    /**
     * Labels of the four need options; they stand for mNeedSelectorType 1 to 4 in order, and
     * setNeedSelectorView highlights the one matching the current value.
     */
    private TextView mNeedLeaseTextView;
    // 需要转租
    private RelativeLayout mNeedRentRelativeLayout;
    private TextView mNeedRentTextView;
    // 我有转租
    private RelativeLayout mNeedPublicRelativeLayout;
    private TextView mNeedPublicTextView;
    // 我有租赁
    private RelativeLayout mNeedHasRelativeLayout;
    private TextView mNeedHasTextView;



    // 红包选择布局
    private LinearLayout mRedSelectorEnvelopeLinearLayout;
    // 全部
    private RelativeLayout mAllRedEnvelopesRelativeLayout;
    /**
     * Labels of the red-envelope options, standing for mRedenvelope "99", "1" and "0" in order.
     */
    private TextView mAllRedEnvelopesTextView;
    // 有红包
    private RelativeLayout mHasRedEnvelopesRelativeLayout;
    private TextView mHasRedEnvelopesTextView;
    // 无红包
    private RelativeLayout mNoRedEnvelopesRelativeLayout;
    private TextView mNoRedEnvelopesTextView;
    // 弹窗隐藏布局
    private RelativeLayout mEmptyRelativeLayout;

    // 搜索列表
    private ListView mListview;
    // 搜索列表适配器
    private SearchAdapter mSearcherAdapter;

    // dialog
    private MyProgressDialog mMyProgressDialog;

    // 路径规划
    private RouteSearch mRouteSearch;
    // 起点
    private LatLonPoint mStartPoint;
    // 距离
    private String mDistance = "2000";
    // 红包
    private String mRedenvelope = "99";
    /**
     * Battery filter sent as batterypower by getNearPublic only; null means no limit and keeps the
     * field out of the request body entirely.
     */
    private String mBattery;
    /**
     * One circle style reused by every addMarks call, which re-centres it on the current
     * coordinates and sets its radius in metres from mDistance before adding it to the map.
     */
    private CircleOptions mMapCircle;
    // 当前经度
    private double mCurrentLongitude = -1;
    // 当前纬度
    private double mCurrentLatitude = -1;
    // 结束经度
    private double mFinishLongItude = -1;
    // 结束纬度
    private double mFinishLatiude = -1;

    // 选择类型
    private int mSelectorType = 1;
    // 建立选择标签
    private int mNeedSelectorType = 1;

    // 地图层级
    private int mMapLevel = 14;

    // 定位次数
    private int mLocationTimes = 1;

    // 对方电话
    private String mPhone;

    // 导航终点
    private LatLonPoint mEndPoint;
    /**
     * Record behind the marker tapped last, parsed from that marker's title text. showMarkInfo and
     * every panel button read it, the red-envelope row forwards it as text, and the location and
     * cabinet buttons add a markType key to it in place.
     */
    private JSONObject mMarkJson;

    // 弹窗二维码
    private QRDialog mQRDialog;

    // 定位
    private AMapLocationClient mlocationClient;
    /**
     * Location options rebuilt by setUpMap on the first setup and on every retry, then handed to
     * mlocationClient.
     */
    public AMapLocationClientOption mLocationOption = null;

    // 查询输入对象
    private InputtipsQuery mInputquery;


    // 返回对象集合
    private List<JSONObject> mSearchList = new ArrayList<>();

    /**
     * Marks for tab 1; the other three lists hold the marks of tabs 2, 3 and 4. Every loading link
     * appends to these lists, so each caller clears all four before starting a chain, otherwise
     * records from the previous load would be drawn twice.
     */
    private List<JSONObject> mMarkList = new ArrayList<>();
    // 雨伞标签
    private List<JSONObject> mUmbrellaMarkList = new ArrayList<>();
    // 柜机标签
    private List<JSONObject> mCabinetMarkList = new ArrayList<>();
    // 便利标签
    private List<JSONObject> mConvenienceMarkList = new ArrayList<>();

    /**
     * Main-thread handler used for the delayed dialog dismissal and for location retries;
     * onDestroy removes everything posted to it so nothing runs against a destroyed client.
     */
    private Handler mHandler = new Handler();

    /**
     * Counts place requests; a callback whose number is no longer current is dropped.
     */
    private int mLoadGeneration;

    /**
     * True while a route panel is showing. It blocks marker taps in the click listener and keeps
     * onResume from showing the selector bar again; every close path sets it back to false.
     */
    private boolean mIsDriverShow;
    /**
     * Show flags read by addMarks on tabs 2 to 4: mIsXMJShow gates mCabinetMarkList,
     * mIsUmbrellaShow gates mUmbrellaMarkList and mIsConvenienceShow gates mConvenienceMarkList.
     * Tab 1 draws its own list without looking at them.
     */
    private boolean mIsXMJShow;
    private boolean mIsUmbrellaShow;
    private boolean mIsConvenienceShow;

    /**
     * Bitmap icons decoded once in onCreate. mMarkIcon is the fallback image in getMark, while
     * getUserMark and getCabinetMark pick from the others, so creating markers never decodes
     * resources again for those.
     */
    private BitmapDescriptor mMarkIcon;
    private BitmapDescriptor mXmjMarkIcon;
    private BitmapDescriptor mUserMarkIcon;
    private BitmapDescriptor mXmjRedEnvelopeMarkIcon;
    private BitmapDescriptor mUserRedEnvelopeMarkIcon;
    private BitmapDescriptor mUmbrellaMarkIcon;
    private BitmapDescriptor mUmbrellaRedEnvelopeMarkIcon;
    private BitmapDescriptor mUmbrellaNeedMarkIcon;
    private BitmapDescriptor mUmbrellaNeedRedEnvelopeMarkIcon;

    /*----------------------------------------------------------
     **
     ** Activity生命周期
     **
     ------------------------------------------------------------*/

    /**
     * Activity的入口函数
     *
     * @param savedInstanceState 当前activity状态值
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters in this method: initView binds the views the tab styling below touches,
        // and initMap creates mlocationClient, which must exist before the permission branch at
        // the end can start location.
        super.onCreate(savedInstanceState);
        // 设置主界面
        setContentView(R.layout.activity_near_device);
        hideToolBar();
        // 默认显示
        mIsXMJShow = true;
        // All three show flags start true, so whichever tab the intent selects, addMarks draws the
        // list that tab's loads fill.
        mIsUmbrellaShow = true;
        mIsConvenienceShow = true;
        mIsDriverShow = false;
        // 设置view
        initView();
        // The intent extra picks the starting tab: 1 All, 2 xmj, 3 Person, 4 Cabinet. A missing
        // extra reads as 0 and takes the fallback branch below.
        try {
            // 选择类型
            mSelectorType = getIntent().getIntExtra("com.dortevex.EXTRA_TYPE", 0);
            // Every tab label is first painted in the unselected colour with its underline hidden;
            // the branch below then marks only the chosen tab with the selected colour. A value
            // above 4 keeps that number as the type but leaves no tab marked.
            mAllSelectorTextView.setTextColor(-5263441);
            mAllSelectorView.setVisibility(View.GONE);
            mPersonSelectorTextView.setTextColor(-5263441);
            mPersonSelectorView.setVisibility(View.GONE);
            mXmjSelectorTextView.setTextColor(-5263441);
            mXmjSelectorView.setVisibility(View.GONE);
            mCabinetSelectorTextView.setTextColor(-5263441);
            mCabinetSelectorView.setVisibility(View.GONE);
            if (mSelectorType > 0) {
                if (mSelectorType == 1) {
                    mAllSelectorTextView.setTextColor(-14964175);
                    mAllSelectorView.setVisibility(View.VISIBLE);
                } else if (mSelectorType == 2) {
                    mXmjSelectorTextView.setTextColor(-14964175);
                    mXmjSelectorView.setVisibility(View.VISIBLE);
                } else if (mSelectorType == 3) {
                    mPersonSelectorTextView.setTextColor(-14964175);
                    mPersonSelectorView.setVisibility(View.VISIBLE);
                } else if (mSelectorType == 4) {
                    mCabinetSelectorTextView.setTextColor(-14964175);
                    mCabinetSelectorView.setVisibility(View.VISIBLE);
                }
            } else {
                // A missing or non-positive type falls back to tab 1 and also opens the search
                // panel with its slide-in animation, closing every route panel and the filter
                // pop-up so only the search overlay is up.
                mSelectorType = 1;
                mAllSelectorTextView.setTextColor(-14964175);
                mAllSelectorView.setVisibility(View.VISIBLE);
                mIsDriverShow = false;
                mDriverLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mPersonDriverLinearLayout.setVisibility(View.GONE);
                mCabinetDriveLinearLayout.setVisibility(View.GONE);
                mSearchLinearLayout.setVisibility(View.VISIBLE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                mTypeSelectorLinearLayout.setVisibility(View.GONE);
                // 设置动画
                mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
            }

            // 距离
            mDistance = "2000";
            // 电池
            mBattery = null;
            // 红包
            mRedenvelope = "99";
            // 选择器
            mNeedSelectorType = 0;
            // 地图大小
            mMapLevel = 14;
        } catch (Exception e) {
            // Any failure inside this block is only logged. The filter defaults set at its end may
            // then be skipped, which leaves the field initialisers in place instead: distance
            // "2000", envelope "99", need 1, zoom 14 and no battery limit.
            e.printStackTrace();
        }


        // 地图的可视范围
        mMapCircle = new CircleOptions();
        // 圆形填充颜色
        mMapCircle.fillColor(Color.argb(20, 135, 206, 250));
        //  轮廓线颜色
        mMapCircle.strokeColor(Color.argb(250, 135, 206, 250));
        // 轮廓线宽度
        mMapCircle.strokeWidth(4);
        // 标签
        mMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_field_mark_icon));
        // 雨伞公共标签
        mXmjMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_new_public_xmj_mark_icon));
        // 公共雨伞红包标签
        mXmjRedEnvelopeMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_new_public_red_envelope_mark_icon));
        // 雨伞求租红包标签
        mUmbrellaNeedRedEnvelopeMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_umbrella_need_red_envelope_mark_icon));
        // 雨伞求租标签
        mUserMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_new_need_xmj_mark_icon));
        // 雨伞求租红包标签
        mUserRedEnvelopeMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_new_need_xmj_red_envelope_mark_icon));
        // 小雨伞公共标签
        mUmbrellaMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_umbrella_public_mark_icon));
        // 小雨伞红包标签
        mUmbrellaRedEnvelopeMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_umbrella_public_red_envelope_mark_icon));
        // 小雨伞需求标签
        mUmbrellaNeedMarkIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_umbrella_need_mark_icon));
        // 地图
        mMapView.onCreate(savedInstanceState);
        // 设置地图
        initMap();

        // 判断是否有定位权限
        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 检查是否需要显示
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Both branches make the same request for fine and coarse location with request
                // code 0, and no location is started here in that case; onResume, which follows,
                // calls startLocation while no coordinates are known.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            // 已有权限
            mlocationClient.startLocation();
        }
    }

    /**
     * 继承activity类,主建必须调用onResume()。
     */
    @Override
    protected void onResume() {
        // Coming back to the screen reruns the full load when a position is known: route panels
        // are closed, the map and all four lists are cleared, and the chain starts at the link
        // chosen by the need filter. The coordinates start at -1, so before the first fix, and for
        // any centre with a negative latitude or longitude, the check fails and location is
        // started instead.
        super.onResume();
        mMapView.onResume();

        // 刷新界面
        if (mCurrentLatitude > 0 && mCurrentLongitude > 0) {
            // 标记是否有驾车
            mIsDriverShow = false;
            // 隐藏驾车布局
            mDriverLinearLayout.setVisibility(View.GONE);
            mPersonDriverLinearLayout.setVisibility(View.GONE);
            mDistanceRelativeLayout.setVisibility(View.GONE);
            mCabinetDriveLinearLayout.setVisibility(View.GONE);

            // 地图
            mAMap.clear(true);

            // 清空
            mMarkList.clear();
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();

            // 需求
            if (mNeedSelectorType == 3) {
                // 获取需求
                getNearPublic(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else if (mNeedSelectorType == 4) {
                // 用户需求
                getNearlyUser(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else {
                // 获取附近的雨伞
                getNearDevice(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            }
        } else {
            // 定位服务启动
            mlocationClient.startLocation();
        }
        // 显示底部布局
        if (!mIsDriverShow) {
            // The selector bar is shown only when no route panel is up; when a position was known
            // the branch above has already cleared mIsDriverShow, so the bar always returns in
            // that case.
            mSelectorLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 继承activity类,主建必须调用onPause()。
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 继承activity类,主建必须调用onSaveInstanceState(Bundle)
     *
     * @param outState 当前activity状态值
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 返回
     */
    @Override
    public void onBackPressed() {
        // Back first closes whichever overlay is open: the search list, the filter pop-up or one
        // of the three route panels. Only when none of these five views is visible does the
        // default handling finish the activity.
        if (mSearchLinearLayout.getVisibility() == View.VISIBLE
                || mDriverLinearLayout.getVisibility() == View.VISIBLE
                || mPersonDriverLinearLayout.getVisibility() == View.VISIBLE
                || mTypeSelectorLinearLayout.getVisibility() == View.VISIBLE
                || mCabinetDriveLinearLayout.getVisibility() == View.VISIBLE) {
            // 设置默认值
            mIsDriverShow = false;
            // 隐藏
            mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
            mSearchLinearLayout.setVisibility(View.GONE);
            mTypeSelectorLinearLayout.setVisibility(View.GONE);
            // 判断驾车是否显示
            if (mDriverLinearLayout.getVisibility() == View.VISIBLE) {
                // Closing a route panel also wipes the route line and the start and end markers
                // with clear(true); addMarks then redraws the cached lists without sending a new
                // request.
                mDriverLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mDistanceRelativeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
                mDriverLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                // 地图
                mAMap.clear(true);
                // 添加标签
                addMarks();
            } else if (mPersonDriverLinearLayout.getVisibility() == View.VISIBLE) {
                mPersonDriverLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mDistanceRelativeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
                mPersonDriverLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                // 地图
                mAMap.clear(true);
                addMarks();
            } else if (mCabinetDriveLinearLayout.getVisibility() == View.VISIBLE) {
                mCabinetDriveLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mDistanceRelativeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
                mCabinetDriveLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                // 地图
                mAMap.clear(true);
                addMarks();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 继承activity类,主建必须调用
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Pending runnables are removed first, so a queued location retry cannot restart the
            // client destroyed on the next lines, and the delayed dialog dismissal is dropped as
            // well.
            mHandler.removeCallbacksAndMessages(null);
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mMapView.onDestroy();
            // Closes any progress dialog still open when the activity goes away; errors are logged
            // inside disDialog and by the catch here.
            disDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 继承activiy类，设置返回值
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果（在界面上显示）
        if (resultCode == RESULT_OK && requestCode == REQUEST_MAC_CODE) {
            // Only a successful result from the scanner started with REQUEST_MAC_CODE is handled.
            // The scanned text is passed on as a broadcast with action scan_qr_success and extra
            // scan_result_info, and this screen then finishes so another component can act on it.
            try {
                // A null data intent throws here; the catch then shows the bad-QR toast and the
                // screen stays open instead of finishing.
                String result = data.getStringExtra("result");
                // 发送广播
                Intent intent = new Intent("scan_qr_success");
                intent.putExtra("scan_result_info", result);
                sendBroadcast(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                // 提示错误
                Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*----------------------------------------------------------
     **
     ** 初始化view
     **
     ------------------------------------------------------------*/
    private void initView() {
        // 地图
        mMapView = (MapView) findViewById(R.id.map);
        // 返回
        mBlackActivityRelativeLayout = (RelativeLayout) findViewById(R.id.blackActivityRelativeLayout);
        // 规划线路
        mNavigationImageView = (ImageView) findViewById(R.id.navigationImageView);
        // 输入框布局
        mInputRelativeLayout = (RelativeLayout) findViewById(R.id.inputRelativeLayout);
        // 输入提示
        mInputTipTextView = (TextView) findViewById(R.id.inputTipTextView);
        // 选择布局
        mSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.selectorRelativeLayout);
        // 城市
        mCityTextView = (TextView) findViewById(R.id.cityTextView);
        // 扫码
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        // 定位
        mCurrentLocationRelativeLayout = (RelativeLayout) findViewById(R.id.currentLocationRelativeLayout);
        // 搜索布局
        mSearchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
        // 空白布局
        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        // 输入框
        mInputEditText = (EditText) findViewById(R.id.inputEditText);
        // 搜索框布局
        mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        // 显示布局
        mListviewLinearLayout = (LinearLayout) findViewById(R.id.listviewLinearLayout);
        // 地址布局
        mAddressLinearLayout = (LinearLayout) findViewById(R.id.addressLinearLayout);
        // 当前定位
        mCurrentAddressTextView = (TextView) findViewById(R.id.currentAddressTextView);
        // 距离布局
        mDistanceRelativeLayout = (RelativeLayout) findViewById(R.id.distanceRelativeLayout);
        // 驾车布局
        mDriverLinearLayout = (RelativeLayout) findViewById(R.id.driverLinearLayout);
        // 加载布局
        mKnowLoadLinearLayout = (LinearLayout) findViewById(R.id.knowLoadLinearLayout);
        // 距离
        mDistanceTextView = (TextView) findViewById(R.id.distanceTextView);
        // 时间
        mTimeLongTextView = (TextView) findViewById(R.id.timeLongTextView);
        // 未加载
        mUnKnowLoadTextView = (TextView) findViewById(R.id.unKnowLoadTextView);
        // 关闭驾车布局
        mCloseDriveRelativeLayout = (RelativeLayout) findViewById(R.id.closeDriveRelativeLayout);
        // 头像
        mHeadPortraitImageView = (ImageView) findViewById(R.id.headPortraitImageView);
        // 消息
        mMsgRelativeLayout = (RelativeLayout) findViewById(R.id.msgRelativeLayout);
        mMsgImageView = (ImageView) findViewById(R.id.msgImageView);
        // 呼叫
        mCallRelativeLayout = (RelativeLayout) findViewById(R.id.callRelativeLayout);
        mCallImageView = (ImageView) findViewById(R.id.callImageView);
        // 去这里
        mLocationRelativeLayout = (RelativeLayout) findViewById(R.id.locationRelativeLayout);
        // 二维码
        mQrRelativeLayout = (RelativeLayout) findViewById(R.id.qrRelativeLayout);
        // 用户昵称
        mNickNameTextView = (TextView) findViewById(R.id.nickNameTextView);
        // 星级排名
        mStar1ImageView = (ImageView) findViewById(R.id.star1ImageView);
        mStar2ImageView = (ImageView) findViewById(R.id.star2ImageView);
        mStar3ImageView = (ImageView) findViewById(R.id.star3ImageView);
        mStar4ImageView = (ImageView) findViewById(R.id.star4ImageView);
        mStar5ImageView = (ImageView) findViewById(R.id.star5ImageView);
        // SN
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        // 雨伞需求
        mPublicNeedTextView = (TextView) findViewById(R.id.publicNeedTextView);
        // 故障
        mFaultImageView = (ImageView) findViewById(R.id.faultImageView);
        // 雨伞
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        // 电池图片
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        // 电池等级
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        // 红包
        mRedEnvelopeLinearLayout = (LinearLayout) findViewById(R.id.redEnvelopeLinearLayout);
        // A publication's red envelope is opened on the passed-on envelopes screen.
        mRedEnvelopeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row is made visible by showMarkInfo only for a public record whose
                // withredenvelope is true, and at that moment mMarkJson holds that record, so the
                // envelope screen receives the offer it belongs to as JSON text.
                startActivity(new Intent(NearDeviceActivity.this, OpenTransferRedEnvelopesActivity.class)
                        .putExtra(IntentConstant.EXTRA_VALUE, mMarkJson.toString()));
            }
        });
        // 红包
        mRedEnvelopesTextView = (TextView) findViewById(R.id.redEnvelopesTextView);
        // 人员布局
        mPersonDriverLinearLayout = (RelativeLayout) findViewById(R.id.personDriverLinearLayout);
        // 人员头像
        mPersonHeadPortraitImageView = (ImageView) findViewById(R.id.personHeadPortraitImageView);
        // 人员昵称
        mPersonNickNameTextView = (TextView) findViewById(R.id.personNickNameTextView);
        // 人员星级
        mPersonStar1ImageView = (ImageView) findViewById(R.id.personStar1ImageView);
        mPersonStar2ImageView = (ImageView) findViewById(R.id.personStar2ImageView);
        mPersonStar3ImageView = (ImageView) findViewById(R.id.personStar3ImageView);
        mPersonStar4ImageView = (ImageView) findViewById(R.id.personStar4ImageView);
        mPersonStar5ImageView = (ImageView) findViewById(R.id.personStar5ImageView);
        // 人员需求
        mPersonNeedTextView = (TextView) findViewById(R.id.personNeedTextView);
        // 人员地址
        mPersonAddressTextView = (TextView) findViewById(R.id.personAddressTextView);
        // 人员红包布局
        mPersonRedEnvelopeLinearLayout = (LinearLayout) findViewById(R.id.personRedEnvelopeLinearLayout);
        // 人员红包
        mPersonRedEnvelopesTextView = (TextView) findViewById(R.id.personRedEnvelopesTextView);
        // 选择布局
        mSelectorLinearLayout = (LinearLayout) findViewById(R.id.selectorLinearLayout);
        // 消息
        mPersonMsgRelativeLayout = (RelativeLayout) findViewById(R.id.personMsgRelativeLayout);
        mPersonMsgImageView = (ImageView) findViewById(R.id.personMsgImageView);
        // 呼叫
        mPersonCallRelativeLayout = (RelativeLayout) findViewById(R.id.personCallRelativeLayout);
        mPersonCallImageView = (ImageView) findViewById(R.id.personCallImageView);
        // 定位
        mPersonLocationRelativeLayout = (RelativeLayout) findViewById(R.id.personLocationRelativeLayout);
        // 关闭
        mPersonCloseDriveRelativeLayout = (RelativeLayout) findViewById(R.id.personCloseDriveRelativeLayout);
        // 服务柜
        mCabinetDriveLinearLayout = (RelativeLayout) findViewById(R.id.cabinetDriveLinearLayout);
        // 服务柜图片
        mCabinetImageView = (ImageView) findViewById(R.id.cabinetImageView);
        // 服务柜名字
        mCabinetNameTextView = (TextView) findViewById(R.id.cabinetNameTextView);
        // 服务柜类型
        mCabinetOfflineTipTextView = (TextView) findViewById(R.id.cabinetOfflineTipTextView);
        // 服务柜SN
        mCabinetSnTextView = (TextView) findViewById(R.id.cabinetSnTextView);
        // 服务柜时间
        mCabinetTimeTextView = (TextView) findViewById(R.id.cabinetTimeTextView);
        // 服务柜地址
        mCabinetAddressTextView = (TextView) findViewById(R.id.cabinetAddressTextView);
        // 服务柜雨伞标签
        mCabinetXmjTextView = (TextView) findViewById(R.id.cabinetXmjTextView);
        // 服务柜空伞标签
        mCabinetEmptyTextView = (TextView) findViewById(R.id.cabinetEmptyTextView);
        // 服务柜故障标签TextView
        mCabinetFaultTextView = (TextView) findViewById(R.id.cabinetFaultTextView);
        // 服务柜故障标签布局
        mCabinetFaultLinearLayout = (LinearLayout) findViewById(R.id.cabinetFaultLinearLayout);
        // 服务柜规划
        mCabinetNavigationImageView = (RelativeLayout) findViewById(R.id.cabinetNavigationImageView);
        // 服务柜关闭
        mCabinetCloseDriveRelativeLayout = (RelativeLayout) findViewById(R.id.cabinetCloseDriveRelativeLayout);
        // 所有选择
        mAllSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.allSelectorRelativeLayout);
        mAllSelectorTextView = (TextView) findViewById(R.id.allSelectorTextView);
        mAllSelectorView = findViewById(R.id.allSelectorView);
        // 人员选择
        mPersonSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.personSelectorRelativeLayout);
        mPersonSelectorTextView = (TextView) findViewById(R.id.personSelectorTextView);
        mPersonSelectorView = findViewById(R.id.personSelectorView);
        // 基站选择
        mXmjSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.xmjSelectorRelativeLayout);
        mXmjSelectorTextView = (TextView) findViewById(R.id.xmjSelectorTextView);
        mXmjSelectorView = findViewById(R.id.xmjSelectorView);
        // 服务柜选择
        mCabinetSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.cabinetSelectorRelativeLayout);
        mCabinetSelectorTextView = (TextView) findViewById(R.id.cabinetSelectorTextView);
        mCabinetSelectorView = findViewById(R.id.cabinetSelectorView);
        // 确定
        mSelectorOkRelativeLayout = (RelativeLayout) findViewById(R.id.selectorOkRelativeLayout);
        // 选择布局
        mTypeSelectorLinearLayout = (LinearLayout) findViewById(R.id.typeSelectorLinearLayout);
        // 0.5km
        mM500RelativeLayout = (RelativeLayout) findViewById(R.id.m500RelativeLayout);
        mM500TextView = (TextView) findViewById(R.id.m500TextView);
        // 1km
        mKm1RelativeLayout = (RelativeLayout) findViewById(R.id.km1RelativeLayout);
        mKm1TextView = (TextView) findViewById(R.id.km1TextView);
        // 2km
        mKm2RelativeLayout = (RelativeLayout) findViewById(R.id.km2RelativeLayout);
        mKm2TextView = (TextView) findViewById(R.id.km2TextView);
        // 5km
        mKm5RelativeLayout = (RelativeLayout) findViewById(R.id.km5RelativeLayout);
        mKm5TextView = (TextView) findViewById(R.id.km5TextView);
        // 电池布局
        mBatteryLinearLayout = (LinearLayout) findViewById(R.id.batteryLinearLayout);
        mAllButteryRelativeLayout = (RelativeLayout) findViewById(R.id.allButteryRelativeLayout);
        mAllBatteryTextView = (TextView) findViewById(R.id.allBatteryTextView);
        // 70%
        mBattery70RelativeLayout = (RelativeLayout) findViewById(R.id.battery70RelativeLayout);
        mBattery70TextView = (TextView) findViewById(R.id.battery70TextView);
        // 80%
        mBattery80RelativeLayout = (RelativeLayout) findViewById(R.id.battery80RelativeLayout);
        mBattery80TextView = (TextView) findViewById(R.id.battery80TextView);
        // 90%
        mBattery90RelativeLayout = (RelativeLayout) findViewById(R.id.battery90RelativeLayout);
        mBattery90TextView = (TextView) findViewById(R.id.battery90TextView);
        // 需求选择器
        mNeedSelectorLinearLayout = (LinearLayout) findViewById(R.id.needSelectorLinearLayout);
        // 需要租赁
        mNeedLeaseRelativeLayout = (RelativeLayout) findViewById(R.id.needLeaseRelativeLayout);
        mNeedLeaseTextView = (TextView) findViewById(R.id.needLeaseTextView);
        // 需要转租
        mNeedRentRelativeLayout = (RelativeLayout) findViewById(R.id.needRentRelativeLayout);
        mNeedRentTextView = (TextView) findViewById(R.id.needRentTextView);
        // 我有转租
        mNeedPublicRelativeLayout = (RelativeLayout) findViewById(R.id.needPublicRelativeLayout);
        mNeedPublicTextView = (TextView) findViewById(R.id.needPublicTextView);
        // 我有租赁
        mNeedHasRelativeLayout = (RelativeLayout) findViewById(R.id.needHasRelativeLayout);
        mNeedHasTextView = (TextView) findViewById(R.id.needHasTextView);
        // 红包选择器
        mRedSelectorEnvelopeLinearLayout = (LinearLayout) findViewById(R.id.redSelectorEnvelopeLinearLayout);
        // 全部红包
        mAllRedEnvelopesRelativeLayout = (RelativeLayout) findViewById(R.id.allRedEnvelopesRelativeLayout);
        mAllRedEnvelopesTextView = (TextView) findViewById(R.id.allRedEnvelopesTextView);
        // 有红包
        mHasRedEnvelopesRelativeLayout = (RelativeLayout) findViewById(R.id.hasRedEnvelopesRelativeLayout);
        mHasRedEnvelopesTextView = (TextView) findViewById(R.id.hasRedEnvelopesTextView);
        // 无红包
        mNoRedEnvelopesRelativeLayout = (RelativeLayout) findViewById(R.id.noRedEnvelopesRelativeLayout);
        mNoRedEnvelopesTextView = (TextView) findViewById(R.id.noRedEnvelopesTextView);
        // 弹窗隐藏
        mEmptyRelativeLayout = (RelativeLayout) findViewById(R.id.emptyRelativeLayout);
        // 列表
        mListview = (ListView) findViewById(R.id.listview);

        // 关闭
        mBlackActivityRelativeLayout.setOnClickListener(this);
        // 扫码
        mScanRelativeLayout.setOnClickListener(this);
        // 定位
        mCurrentLocationRelativeLayout.setOnClickListener(this);
        // 输入框
        mInputRelativeLayout.setOnClickListener(this);
        // 空白区域
        mBlackRelativeLayout.setOnClickListener(this);
        // 关闭驾车
        mCloseDriveRelativeLayout.setOnClickListener(this);
        // 人员关闭
        mPersonCloseDriveRelativeLayout.setOnClickListener(this);
        // 柜机关闭
        mCabinetCloseDriveRelativeLayout.setOnClickListener(this);
        // 选择提交
        mSelectorOkRelativeLayout.setOnClickListener(this);
        // 消息
        mMsgRelativeLayout.setOnClickListener(mDriveClickListener);
        // 呼叫
        mCallRelativeLayout.setOnClickListener(mDriveClickListener);
        // 去这里
        mLocationRelativeLayout.setOnClickListener(mDriveClickListener);
        // 二维码
        mQrRelativeLayout.setOnClickListener(mDriveClickListener);
        // 人员消息
        mPersonMsgRelativeLayout.setOnClickListener(mDriveClickListener);
        // 人员呼叫
        mPersonCallRelativeLayout.setOnClickListener(mDriveClickListener);
        // 人员去这里
        mPersonLocationRelativeLayout.setOnClickListener(mDriveClickListener);
        // 服务柜规划
        mCabinetNavigationImageView.setOnClickListener(mDriveClickListener);
        // 输入框
        mInputEditText.addTextChangedListener(mTextWatcher);
        // 所有选择
        mAllSelectorRelativeLayout.setOnClickListener(mTypeSelectorListener);
        // 人员选择
        mPersonSelectorRelativeLayout.setOnClickListener(mTypeSelectorListener);
        // 基站选择
        mXmjSelectorRelativeLayout.setOnClickListener(mTypeSelectorListener);
        // 服务柜选择
        mCabinetSelectorRelativeLayout.setOnClickListener(mTypeSelectorListener);
        // 选择500m
        mM500RelativeLayout.setOnClickListener(mDistanceListener);
        // 选择1km
        mKm1RelativeLayout.setOnClickListener(mDistanceListener);
        // 选择2km
        mKm2RelativeLayout.setOnClickListener(mDistanceListener);
        // 选择5km
        mKm5RelativeLayout.setOnClickListener(mDistanceListener);
        // 所有
        mAllButteryRelativeLayout.setOnClickListener(mBatteryListener);
        // 70%
        mBattery70RelativeLayout.setOnClickListener(mBatteryListener);
        // 80%
        mBattery80RelativeLayout.setOnClickListener(mBatteryListener);
        // 90%
        mBattery90RelativeLayout.setOnClickListener(mBatteryListener);
        // 需要租赁
        mNeedLeaseRelativeLayout.setOnClickListener(mNeedSelectorListener);
        // 需要转租
        mNeedRentRelativeLayout.setOnClickListener(mNeedSelectorListener);
        // 我有转租
        mNeedPublicRelativeLayout.setOnClickListener(mNeedSelectorListener);
        // 我有租赁
        mNeedHasRelativeLayout.setOnClickListener(mNeedSelectorListener);
        // 全部红包
        mAllRedEnvelopesRelativeLayout.setOnClickListener(mRedEnvelopeListener);
        // 有红包
        mHasRedEnvelopesRelativeLayout.setOnClickListener(mRedEnvelopeListener);
        // 无红包
        mNoRedEnvelopesRelativeLayout.setOnClickListener(mRedEnvelopeListener);
        // 弹窗隐藏
        mEmptyRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dim area outside the filter pop-up only closes it; every option
                // chosen in it was already applied and reloaded when it was tapped.
                mTypeSelectorLinearLayout.setVisibility(View.GONE);
            }
        });

        // 列表
        mSearcherAdapter = new SearchAdapter(this, mSearchList);
        // The adapter reports a picked tip through onLocationListener, while a plain row tap
        // arrives at onItemClick; both close the search panel and recentre the map the same way.
        mSearcherAdapter.setOnLocationStateListener(this);
        mListview.setOnItemClickListener(this);
        mListview.setAdapter(mSearcherAdapter);
    }

    /**
     * 设置星级
     *
     * @param start 星级
     */
    private void setStarLevel(int start) {
        // All five stars are reset to unchecked, then star k is lit when start is greater than
        // k-1. Example: start 3 lights stars 1 to 3 and leaves 4 and 5 unchecked; 0 or less lights
        // none, and 5 or more lights all five.
        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);

        if (start > 0) {
            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (start > 1) {
            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (start > 2) {
            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (start > 3) {
            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (start > 4) {
            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
    }

    /**
     * 人员星级
     *
     * @param person
     */
    private void setPersonStarLevel(int person) {
        // Same first-n rule for the need panel's stars: person 2 lights stars 1 and 2 and clears 3
        // to 5.
        mPersonStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mPersonStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mPersonStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mPersonStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mPersonStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);


        if (person > 0) {
            mPersonStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mPersonStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (person > 1) {
            mPersonStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mPersonStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (person > 2) {
            mPersonStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mPersonStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (person > 3) {
            mPersonStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mPersonStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }

        if (person > 4) {
            mPersonStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mPersonStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
    }

    /**
     * 设置距离
     */
    private void setDistanceView() {
        // All four distance buttons are reset to the unselected background and black text, then
        // the one matching mDistance in metres is highlighted: "200" the mM500 button, "500" mKm1,
        // "1000" mKm2 and "2000" mKm5, the same values mDistanceListener sends. Any other string
        // leaves none highlighted.
        mM500RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mM500TextView.setTextColor(Color.BLACK);
        mKm1RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mKm1TextView.setTextColor(Color.BLACK);
        mKm2RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mKm2TextView.setTextColor(Color.BLACK);
        mKm5RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mKm5TextView.setTextColor(Color.BLACK);
        if (mDistance.equalsIgnoreCase("200")) {
            mM500RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mM500TextView.setTextColor(Color.WHITE);
        } else if (mDistance.equalsIgnoreCase("500")) {
            mKm1RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mKm1TextView.setTextColor(Color.WHITE);
        } else if (mDistance.equalsIgnoreCase("1000")) {
            mKm2RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mKm2TextView.setTextColor(Color.WHITE);
        } else if (mDistance.equalsIgnoreCase("2000")) {
            mKm5RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mKm5TextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * 设置电量
     */
    private void setBatteryView() {
        // Same reset-then-highlight pattern for battery: null selects the no-limit button, and
        // "70", "80" and "90" select the matching ones, compared without regard to case.
        mAllButteryRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mAllBatteryTextView.setTextColor(Color.BLACK);
        mBattery70RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mBattery70TextView.setTextColor(Color.BLACK);
        mBattery80RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mBattery80TextView.setTextColor(Color.BLACK);
        mBattery90RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mBattery90TextView.setTextColor(Color.BLACK);

        if (mBattery == null) {
            mAllButteryRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mAllBatteryTextView.setTextColor(Color.WHITE);
        } else if (mBattery.equalsIgnoreCase("70")) {
            mBattery70RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mBattery70TextView.setTextColor(Color.WHITE);
        } else if (mBattery.equalsIgnoreCase("80")) {
            mBattery80RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mBattery80TextView.setTextColor(Color.WHITE);
        } else if (mBattery.equalsIgnoreCase("90")) {
            mBattery90RelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mBattery90TextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * 设置需求
     */
    private void setNeedSelectorView() {
        // Need buttons stand for mNeedSelectorType 1 to 4; the value 0, set by onCreate and by
        // every tab change, highlights none of them.
        mNeedLeaseRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mNeedLeaseTextView.setTextColor(Color.BLACK);
        mNeedRentRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mNeedRentTextView.setTextColor(Color.BLACK);
        mNeedPublicRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mNeedPublicTextView.setTextColor(Color.BLACK);
        mNeedHasRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mNeedHasTextView.setTextColor(Color.BLACK);
        if (mNeedSelectorType == 1) {
            mNeedLeaseRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mNeedLeaseTextView.setTextColor(Color.WHITE);
        } else if (mNeedSelectorType == 2) {
            mNeedRentRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mNeedRentTextView.setTextColor(Color.WHITE);
        } else if (mNeedSelectorType == 3) {
            mNeedPublicRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mNeedPublicTextView.setTextColor(Color.WHITE);
        } else if (mNeedSelectorType == 4) {
            mNeedHasRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mNeedHasTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * 设置红包
     */
    private void setRedEnvelopesView() {
        // Red-envelope buttons: "99" means no filter, "1" only records with an envelope, "0" only
        // records without one.
        mAllRedEnvelopesRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mAllRedEnvelopesTextView.setTextColor(Color.BLACK);
        mHasRedEnvelopesRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mHasRedEnvelopesTextView.setTextColor(Color.BLACK);
        mNoRedEnvelopesRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_false_bg);
        mNoRedEnvelopesTextView.setTextColor(Color.BLACK);
        if (mRedenvelope.equalsIgnoreCase("99")) {
            // 全部红包
            mAllRedEnvelopesRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mAllRedEnvelopesTextView.setTextColor(Color.WHITE);
        } else if (mRedenvelope.equalsIgnoreCase("1")) {
            // 有红包
            mHasRedEnvelopesRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mHasRedEnvelopesTextView.setTextColor(Color.WHITE);
        } else if (mRedenvelope.equalsIgnoreCase("0")) {
            // 无红包
            mNoRedEnvelopesRelativeLayout.setBackgroundResource(R.drawable.rounded_rectangle_main_selector_true_bg);
            mNoRedEnvelopesTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * 显示选择器
     */
    private void showSelectorDialog() {
        // 判断是否显示
        if (mTypeSelectorLinearLayout.getVisibility() == View.VISIBLE) {
            // Toggles the filter pop-up: a visible panel is hidden, while a hidden or invisible
            // one is shown.
            mTypeSelectorLinearLayout.setVisibility(View.GONE);
        } else {
            mTypeSelectorLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示对话框
     *
     * @param string 显示文字
     */
    private void showDialog(String string) {
        // A dialog still showing is dismissed before the reference is replaced, so the field
        // always points at the newest dialog and disDialog can close it later.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(string);
    }

    /**
     * 设置dialog资源
     *
     * @param resId 资源id
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * 延迟消失
     */
    private void delayedDisDialog() {
        // Dismissal runs 1000 ms later on mHandler, so onDestroy's removeCallbacksAndMessages
        // cancels it if the screen closes first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000L);
    }

    /**
     * 二维码弹窗
     *
     * @param message keyID
     */
    private void showQrDialog(String message) {
        // Both dialog buttons only dismiss it; the message passed in is the equipment SN of the
        // tapped record and goes to QRDialog unchanged.
        mQRDialog = new QRDialog(this, message, new QRDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String message) {
                dialog.dismiss();
            }
        });
        mQRDialog.show();
    }

    /**
     * 隐藏对话框
     */
    private void disDialog() {
        // Dismiss failures are only logged, so this can be called from onDestroy, from network
        // callbacks and from the delayed runnable without extra checks.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否执行点击事件
     *
     * @return 是否执行
     */
    private boolean hasClick() {
        // True only when none of the five overlays (search panel, three route panels, filter
        // pop-up) is visible; the current-location button uses it to ignore taps while an overlay
        // is open.
        return mSearchLinearLayout.getVisibility() != View.VISIBLE
                && mDriverLinearLayout.getVisibility() != View.VISIBLE
                && mPersonDriverLinearLayout.getVisibility() != View.VISIBLE
                && mTypeSelectorLinearLayout.getVisibility() != View.VISIBLE
                && mCabinetDriveLinearLayout.getVisibility() != View.VISIBLE;
    }

    /**
     * 隐藏键盘
     *
     * @param view
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 查询输入提示
     *
     * @param city    城市
     * @param keyword 关键字
     */
    private void getAddressInfo(String city, String keyword) {
        try {
            // A null or empty keyword, for example after the box is cleared, sends no query and
            // leaves the last tip list on screen.
            if (keyword != null && !keyword.equalsIgnoreCase("")) {
                // An empty city is passed as null, so the query carries no city at all rather than
                // an empty one.
                if (city != null && !city.equalsIgnoreCase("")) {
                    mInputquery = new InputtipsQuery(keyword, city);
                } else {
                    mInputquery = new InputtipsQuery(keyword, null);
                }
                // With the city limit off, tips from outside the given city can come back as well.
                mInputquery.setCityLimit(false);
                Inputtips inputTips = new Inputtips(this, mInputquery);
                inputTips.setInputtipsListener(this);
                // The request is asynchronous and reports to onGetInputtips on this activity. Each
                // keystroke starts a new one, and each answer overwrites mSearchList in whatever
                // order the answers arrive.
                inputTips.requestInputtipsAsyn();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置选择器
     *
     * @param allSelector   是否显示服务柜标签
     * @param xmjSelector   是否显示雨伞标签
     * @param umbrellaSeletor 是否显示便利标签
     * @param type          选择器类型
     */
    private void setTypeSelectorView(boolean allSelector, boolean xmjSelector, boolean umbrellaSeletor, int type) {
        // All tab styles are reset first and the block at the end marks the active tab. The three
        // flags are stored before anything else so that addMarks, whenever it next runs, filters
        // by the tab just tapped. Example: the Person tab passes false, true, false with type 3,
        // so only mUmbrellaMarkList is drawn.
        mAllSelectorTextView.setTextColor(-5263441);
        mAllSelectorView.setVisibility(View.GONE);
        mPersonSelectorTextView.setTextColor(-5263441);
        mPersonSelectorView.setVisibility(View.GONE);
        mXmjSelectorTextView.setTextColor(-5263441);
        mXmjSelectorView.setVisibility(View.GONE);
        mCabinetSelectorTextView.setTextColor(-5263441);
        mCabinetSelectorView.setVisibility(View.GONE);

        // 判断是否显示
        mIsXMJShow = allSelector;
        mIsUmbrellaShow = xmjSelector;
        mIsConvenienceShow = umbrellaSeletor;
        // 判断类型是否改变
        if (mSelectorType == type) {
            // 反复点击显隐藏选择框
            // 显示选择器
            showSelectorDialog();
            // Tapping the active tab again only toggles the pop-up and repaints the filter rows
            // from the current values; nothing is reloaded, and the new show flags take effect at
            // the next addMarks.
            setDistanceView();
            // Tabs 1 to 3 show the red-envelope and need rows; tab 4 hides them, so on that tab
            // the envelope and need values stay at the defaults set when it was chosen.
            if (mSelectorType == 1 || mSelectorType == 2
                    || mSelectorType == 3) {
                // 雨伞
                mRedSelectorEnvelopeLinearLayout.setVisibility(View.VISIBLE);
                mNeedSelectorLinearLayout.setVisibility(View.VISIBLE);
                setRedEnvelopesView();
                setNeedSelectorView();
            } else {
                mRedSelectorEnvelopeLinearLayout.setVisibility(View.GONE);
                mNeedSelectorLinearLayout.setVisibility(View.GONE);
            }
            // The battery row is offered only on tabs 1 and 2; other tabs hide it, and mBattery
            // keeps its value, which is null after a tab change.
            if (mSelectorType == 1 || mSelectorType == 2) {
                mBatteryLinearLayout.setVisibility(View.VISIBLE);
                setBatteryView();
            } else {
                mBatteryLinearLayout.setVisibility(View.GONE);
            }
        } else {
            // 隐藏
            mSelectorType = type;
            // A new tab resets every filter to its default: 2000 m, no battery limit, envelope
            // "99", need 0 and zoom 14. Need 0 is why the reload below always starts at
            // getNearDevice.
            mDistance = "2000";
            mBattery = null;
            mRedenvelope = "99";
            mNeedSelectorType = 0;
            mMapLevel = 14;
            // The new defaults are painted on the filter rows before the reload, so the pop-up
            // shows them at once.
            setDistanceView();
            if (mSelectorType == 1 || mSelectorType == 2
                    || mSelectorType == 3) {
                // 雨伞
                mNeedSelectorLinearLayout.setVisibility(View.VISIBLE);
                mRedSelectorEnvelopeLinearLayout.setVisibility(View.VISIBLE);
                setRedEnvelopesView();
                setNeedSelectorView();
            } else {
                mRedSelectorEnvelopeLinearLayout.setVisibility(View.GONE);
                mNeedSelectorLinearLayout.setVisibility(View.GONE);
            }
            if (mSelectorType == 1 || mSelectorType == 2) {
                mBatteryLinearLayout.setVisibility(View.VISIBLE);
                setBatteryView();
            } else {
                mBatteryLinearLayout.setVisibility(View.GONE);
            }

            // The pop-up is opened, never toggled, here, so switching tabs keeps it open for
            // further choices.
            if (mTypeSelectorLinearLayout.getVisibility() == View.GONE) {
                // 显示选择器
                showSelectorDialog();
            }

            // 地图
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLatitude, mCurrentLongitude), mMapLevel));
            // The lists are emptied before the reload because every link appends; the map itself
            // is cleared later, when addMarks draws the new records.
            mMarkList.clear();
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();
            // The camera has just been moved back to the current centre at zoom 14, and the chain
            // starts from places with the same coordinates.
            getNearDevice(Double.toString(mCurrentLatitude), Double.toString(mCurrentLongitude));
        }

        // Marks the active tab with the selected colour and its underline; a type outside 1 to 4
        // leaves every tab grey.
        if (mSelectorType == 1) {
            mAllSelectorTextView.setTextColor(-14964175);
            mAllSelectorView.setVisibility(View.VISIBLE);
        } else if (mSelectorType == 2) {
            mXmjSelectorTextView.setTextColor(-14964175);
            mXmjSelectorView.setVisibility(View.VISIBLE);
        } else if (mSelectorType == 3) {
            mPersonSelectorTextView.setTextColor(-14964175);
            mPersonSelectorView.setVisibility(View.VISIBLE);
        } else if (mSelectorType == 4) {
            mCabinetSelectorTextView.setTextColor(-14964175);
            mCabinetSelectorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 筛选距离
     *
     * @param ditance 距离
     */
    private void selectorDistanceView(String ditance) {
        // Only a changed radius reloads. Example: with "2000" active, the km2 button sends "1000",
        // the camera zooms to level 17 on the current centre and the chain restarts; tapping the
        // same button again only repaints the buttons.
        if (!mDistance.equalsIgnoreCase(ditance)) {
            mDistance = ditance;
            // 地图
            mMapLevel = 17;
            // mMapLevel stays at 17 for later camera moves, such as a new fix or a search pick,
            // until a tab change resets it to 14.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLatitude, mCurrentLongitude), mMapLevel));
            mMarkList.clear();
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();
            // 需求
            if (mNeedSelectorType == 3) {
                getNearPublic(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else if (mNeedSelectorType == 4) {
                // 用户需求
                getNearlyUser(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else {
                getNearDevice(Double.toString(mCurrentLatitude),
                            Double.toString(mCurrentLongitude));
            }

        }
        // 设置选择器距离
        setDistanceView();
    }

    /**
     * 筛选电池
     */
    private void selectorBatteryView(String battery) {
        boolean mFresh = false;
        // A change is any move between null and a value or between two different values, and
        // mFresh records it. Example: from null to "80" reloads, while "80" to "80" only repaints;
        // unlike a distance change, the camera is not moved.
        if (battery == null) {
            if (mBattery != null) {
                mFresh = true;
                mBattery = battery;
            }
        } else {
            if (mBattery == null || !mBattery.equalsIgnoreCase(battery)) {
                mFresh = true;
                mBattery = battery;
            }
        }
        // Only getNearPublic sends the battery value, but the whole chain reruns from the link
        // chosen by the need filter so all lists are rebuilt together.
        if (mFresh) {
            // 地图
            mMarkList.clear();
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();
            // 需求
            if (mNeedSelectorType == 3) {
                getNearPublic(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else if (mNeedSelectorType == 4) {
                getNearlyUser(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else {
                getNearDevice(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            }
        }
        // 设置颜色
        setBatteryView();
    }

    /**
     * 设置需求
     *
     * @param selector 类型
     */
    private void selectorNeedSelectorView(int selector) {
        // 判断是否和当前值想等
        if (mNeedSelectorType != selector) {
            // The need type also decides where the chain starts: 3 skips the places request and
            // begins at getNearPublic, 4 begins at getNearlyUser, and any other value starts with
            // getNearDevice.
            mNeedSelectorType = selector;
            // 地图
            mMarkList.clear();
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();
            // 需求
            if (mNeedSelectorType == 3) {
                getNearPublic(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else if (mNeedSelectorType == 4) {
                getNearlyUser(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else {
                getNearDevice(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            }
        }
        // 设置颜色
        setNeedSelectorView();
    }

    /**
     * 设置红包
     *
     * @param selector 类型
     */
    private void selectorRedEnvelopeView(String selector) {
        // 判断是否和当前值想等
        if (!mRedenvelope.equalsIgnoreCase(selector)) {
            // Need types 3 and 4 start the chain at their own link; any other type reloads from
            // getNearDevice.
            mRedenvelope = selector;
            // 地图
            mMarkList.clear();
            // All four lists are emptied because the chain refills them from scratch; the envelope
            // value itself reaches only the getNearPublic and getNearlyUser requests.
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();
            // 需求
            if (mNeedSelectorType == 3) {
                getNearPublic(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else if (mNeedSelectorType == 4) {
                getNearlyUser(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            } else {
                getNearDevice(Double.toString(mCurrentLatitude),
                        Double.toString(mCurrentLongitude));
            }
        }
        // 设置颜色
        setRedEnvelopesView();
    }


    /*----------------------------------------------------------
     **
     ** 设置地图
     **
     ------------------------------------------------------------*/
    private void initMap() {
        // 初始化路径规划
        mRouteSearch = new RouteSearch(this);
        // The route search object is created once here; its walking results come back to
        // onWalkRouteSearched on this activity.
        mRouteSearch.setRouteSearchListener(this);
        // 判断地图是否为空
        if (mAMap == null) {
            // mAMap and mUiSettings are fetched only on the first call, so they are reused if this
            // method runs again.
            mAMap = mMapView.getMap();
            mUiSettings = mAMap.getUiSettings();
        }
        try {
            // The map is centred on the last saved fix before any new fix arrives. The stored JSON
            // holds latitude and longitude as strings, as written by the location listener; a
            // missing or malformed value throws in Double.valueOf and is only logged, leaving the
            // default view.
            if (User.get(this).getLaseLocation() != null) {
                JSONObject locationJson = new JSONObject(User.get(this).getLaseLocation());
                double latitude = Double.valueOf(locationJson.optString("latitude"));
                double longitude = Double.valueOf(locationJson.optString("longitude"));
                // 删除地图全部内容
                mAMap.clear(true);
                // 地图中心点
                LatLng desLatLng = new LatLng(latitude, longitude);
                // 设置可视范围
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(desLatLng, mMapLevel));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 地图滑动监听
        mAMap.setOnCameraChangeListener(this);

        // 地图点击监听
        mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker markerJson) {
                // 判断选择器是否可见
                if (mTypeSelectorLinearLayout.getVisibility() != View.VISIBLE && !mIsDriverShow) {
                    // Taps are ignored while the filter pop-up or a route panel is open. Otherwise
                    // the marker's position becomes the route end and its title, the record's JSON
                    // text set when the marker was built, becomes mMarkJson; a marker without
                    // title throws and is only logged.
                    try {
                        // 标签点击事件
                        double latitude = markerJson.getOptions().getPosition().latitude;
                        double longitude = markerJson.getOptions().getPosition().longitude;
                        mEndPoint = new LatLonPoint(latitude, longitude);
                        // 显示等待框
                        mMarkJson = new JSONObject(markerJson.getTitle());
                        // The progress dialog stays until onWalkRouteSearched dismisses it,
                        // whatever the route result.
                        showDialog(getString(R.string.main_planning_route));
                        // 检索
                        searchRouteResult();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true marks the tap as handled even when it was ignored above, so the
                // map's own marker handling never runs.
                return true;
            }
        });

        // 定位
        myLocationStyle = new MyLocationStyle();
        // 定位
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        // The built-in location layer shows the device position, with the accuracy circle's stroke
        // and fill made fully transparent by alpha 0.
        myLocationStyle.showMyLocation(true);
        myLocationStyle.strokeColor(Color.argb(0, 255, 255, 255));
        myLocationStyle.radiusFillColor(Color.argb(0, 255, 255, 255));
        myLocationStyle.strokeWidth(1);
        // The built-in zoom and location buttons are turned off; the screen uses its own
        // current-location button, which restarts the location client.
        mUiSettings.setZoomControlsEnabled(false);
        // 缩放按钮位置：右下
        mUiSettings.setZoomPosition(2);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // 设置定位的类型为定位模式，有定位、跟随或地图根据面向方向旋转几种
        mAMap.setMyLocationStyle(myLocationStyle);

        // 设置定位监听
        mlocationClient = new AMapLocationClient(getApplicationContext());
        // 设置定位回调
        mlocationClient.setLocationListener(mLocationListener);

        // 定位属性
        setUpMap();
    }

    /**
     * 设置定位
     */
    private void setUpMap() {
        // 初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        // 设置是否只定位一次
        mLocationOption.setOnceLocation(true);
        // 不允许模拟位置
        mLocationOption.setMockEnable(false);
        // 设置扫描间隔时间
        mLocationOption.setInterval(2000L);
        // 给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }

    /*----------------------------------------------------------
     **
     ** 点击事件
     **
     ------------------------------------------------------------*/

    /**
     * 按键监听
     *
     * @param view 控件
     */
    @Override
    public void onClick(View view) {
        // Handles the plain controls registered in initView; panel action buttons, tabs and filter
        // options have their own listeners further down.
        switch (view.getId()) {
            case R.id.blackActivityRelativeLayout:
                // 返回
                finish();
                break;
            // Tapping the blank area under the search list closes it and redraws the cached marks;
            // no request is needed because nothing about the load changed.
            case R.id.blackRelativeLayout:
                // 搜索结束布局
                // 隐藏键盘
                hideKeyboard(mInputEditText);
                mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mSearchLinearLayout.setVisibility(View.GONE);
                mAMap.clear(true);
                // 添加标签
                addMarks();
                break;
            // Each close button clears mIsDriverShow so marker taps work again, restores the
            // selector bar and redraws from the lists, which removes the route line.
            case R.id.cabinetCloseDriveRelativeLayout:
                // 服务柜
                mIsDriverShow = false;
                mCabinetDriveLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mDistanceRelativeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
                mCabinetDriveLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                // 地图
                mAMap.clear(true);
                // 添加标签
                addMarks();
                break;
            case R.id.closeDriveRelativeLayout:
                // 关闭
                mIsDriverShow = false;
                mDriverLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mDistanceRelativeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
                mDriverLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                // 地图
                mAMap.clear(true);
                // 添加标签
                addMarks();
                break;
            case R.id.currentLocationRelativeLayout:
                // 当前定位
                // 判断输入框是否可见
                if (hasClick()) {
                    // The hint text is restored because a picked search result replaced it; the
                    // fix that follows recentres the map, updates the start point and reloads.
                    try {
                        mInputTipTextView.setText(R.string.main_input_tip);
                        // 定位服务启动
                        mlocationClient.startLocation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Opening the search panel closes every route panel and the filter pop-up, so only one
            // overlay is up at a time and the tab listener ignores taps meanwhile.
            case R.id.inputRelativeLayout:
                // 输入框布局
                mIsDriverShow = false;
                mDriverLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mPersonDriverLinearLayout.setVisibility(View.GONE);
                mCabinetDriveLinearLayout.setVisibility(View.GONE);
                mSearchLinearLayout.setVisibility(View.VISIBLE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                mTypeSelectorLinearLayout.setVisibility(View.GONE);
                // 设置动画
                mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
                break;
            case R.id.personCloseDriveRelativeLayout:
                // 人
                mIsDriverShow = false;
                mPersonDriverLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mDistanceRelativeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
                mPersonDriverLinearLayout.setVisibility(View.GONE);
                mDistanceRelativeLayout.setVisibility(View.GONE);
                mSelectorLinearLayout.setVisibility(View.VISIBLE);
                mAMap.clear(true);
                addMarks();
                break;
            // The login screen opens only when both the stored user id and the token are missing;
            // otherwise the scanner opens and its result comes back to onActivityResult.
            case R.id.scanRelativeLayout:
                // 扫码
                if (User.get(this).getUserId() == null && User.get(this).getUserToken() == null) {
                    // 登录
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                } else {
                    startActivityForResult(new Intent(NearDeviceActivity.this, ScanQRActivity.class), REQUEST_MAC_CODE);
                }
                break;
            // The OK button only closes the pop-up; every option already reloaded when it was
            // tapped.
            case R.id.selectorOkRelativeLayout:
                mTypeSelectorLinearLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /*----------------------------------------------------------
     **
     ** 按键监听
     **
     ------------------------------------------------------------*/

    /**
     * 输入框监听
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Each edit queries tips for the whole current text; mCity is known only after a
        // successful location fix, and until then the query has no city.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (mCity != null) {
                    getAddressInfo(mCity, s.toString());
                } else {
                    getAddressInfo(null, s.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 驾车监听
     */
    private View.OnClickListener mDriveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every panel action requires a signed-in user; with neither a user id nor a token
            // stored, the login screen opens instead and no action runs.
            if (User.get(NearDeviceActivity.this).getUserId() == null && User.get(NearDeviceActivity.this).getUserToken() == null) {
                // 登录
                Intent loginIntent = new Intent(NearDeviceActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            } else {
                switch (v.getId()) {
                    // The chat partner comes from the supplier fields for a public record and from
                    // the demander fields for any other type. Chatting with oneself is skipped,
                    // and so is every tap while the own user id is unknown.
                    case R.id.msgRelativeLayout:
                    case R.id.personMsgRelativeLayout:
                        // 消息发送
                        if (mMarkJson != null) {
                            String selfUserId = User.get(NearDeviceActivity.this).getUserId();
                            String userId;
                            String userName;
                            String pubid;
                            if (mMarkJson.optString("type").equalsIgnoreCase("public")) {
                                // 公共
                                userId = mMarkJson.optString("supplieruserid");
                                userName = mMarkJson.optString("supplieraccount");
                                pubid = mMarkJson.optString("supplyid");
                            } else {
                                // 需求
                                userId = mMarkJson.optString("demanderuserid");
                                userName = mMarkJson.optString("demanderaccount");
                                pubid = mMarkJson.optString("demandid");
                            }
                            // Before the private chat opens, the record id goes into the
                            // conversation screen's static field, the lock helper is given this
                            // record and partner, and the head URL in MainUitl is reset.
                            if (selfUserId != null && !selfUserId.equalsIgnoreCase(userId)) {
                                // 点击属性清空
                                MainUitl.setHeadUrl("");
                                // 聊天组
                                ConversationActivity.mSupplypubid = pubid;
                                // 聊天锁
                                RongImLockUtil.setRongImLockId(NearDeviceActivity.this, pubid, userId);
                                // 融云
                                RongIM.getInstance().startPrivateChat(NearDeviceActivity.this, userId, userName);
                            }
                        }
                        break;
                    // This button places no phone call: it stores the partner's account in mPhone,
                    // stops if that account equals the user's own username, and otherwise asks the
                    // server through sendRongImMessage to message the partner, with a progress
                    // dialog meanwhile.
                    case R.id.callRelativeLayout:
                    case R.id.personCallRelativeLayout:
                        // 拨打电话
                        if (mMarkJson != null) {
                            String userId;
                            if (mMarkJson.optString("type").equalsIgnoreCase("public")) {
                                userId = mMarkJson.optString("supplieruserid");
                                // 供应方电话
                                mPhone = mMarkJson.optString("supplieraccount");
                            } else {
                                userId = mMarkJson.optString("demanderuserid");
                                // 求租电话
                                mPhone = mMarkJson.optString("demanderaccount");
                            }
                            // 判断是否为自己
                            if (mPhone != null && mPhone.equalsIgnoreCase(User.get(NearDeviceActivity.this).getUsername())) {
                                return;
                            }
                            // 显示dialog
                            showDialog("发送信息");
                            // 创建融云
                            sendRongImMessage(userId);
                        }
                        break;
                    // The record is tagged with markType cabinet and handed with the current
                    // coordinates to MainUitl.showLocation; nothing happens for the user's own
                    // record or when the own id is unknown.
                    case R.id.locationRelativeLayout:
                    case R.id.personLocationRelativeLayout:
                        // 定位
                        String userId;
                        if (mMarkJson.optString("type").equalsIgnoreCase("public")) {
                            userId = mMarkJson.optString("supplieruserid");
                        } else {
                            userId = mMarkJson.optString("demanderuserid");
                        }
                        String selfUserId = User.get(NearDeviceActivity.this).getUserId();
                        if (selfUserId != null && !selfUserId.equalsIgnoreCase(userId)) {
                            try {
                                mMarkJson.put("markType", "cabinet");
                                MainUitl.showLocation(NearDeviceActivity.this, mMarkJson, mCurrentLatitude, mCurrentLongitude);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // The QR dialog is given the record's articleequipmentsn value.
                    case R.id.qrRelativeLayout:
                        // 二维码
                        String key = mMarkJson.optString("articleequipmentsn");
                        showQrDialog(key);
                        break;
                    // For a place record the navigation data is the nested placeExt object, and
                    // other types use the record itself; a place without placeExt is ignored, and
                    // the tag is added to whichever object is used.
                    case R.id.cabinetNavigationImageView:
                        // 服务柜
                        JSONObject json;
                        if (mMarkJson.optString("type").equalsIgnoreCase("place")) {
                            json = mMarkJson.optJSONObject("placeExt");
                        } else {
                            json = mMarkJson;
                        }
                        if (json != null) {
                            try {
                                // 标签类型
                                json.put("markType", "cabinet");
                                MainUitl.showLocation(NearDeviceActivity.this, json, mCurrentLatitude, mCurrentLongitude);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 选择器监听
     */
    private View.OnClickListener mTypeSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 判断是否输入框打开，输入框打开直接返回
            if (mSearchLinearLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            switch (v.getId()) {
                // Each tab passes three show flags and its type: All (1) shows every list, the xmj
                // tab (2) only the cabinet list, Person (3) only the umbrella list, Cabinet (4)
                // only the convenience list, matching where the loaders put that tab's records.
                case R.id.allSelectorRelativeLayout:
                    // 所有
                    setTypeSelectorView(true, true, true, 1);
                    break;
                case R.id.personSelectorRelativeLayout:
                    // 个人
                    setTypeSelectorView(false, true, false, 3);
                    break;
                case R.id.xmjSelectorRelativeLayout:
                    // 雨伞
                    setTypeSelectorView(true, false, false, 2);
                    break;
                case R.id.cabinetSelectorRelativeLayout:
                    // 服务柜
                    setTypeSelectorView(false, false, true, 4);
                    break;
            }
        }
    };

    /**
     * 距离监听
     */
    private View.OnClickListener mDistanceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The values are metres as strings: the four buttons send 200, 500, 1000 and 2000 in
            // layout order.
            switch (v.getId()) {
                case R.id.m500RelativeLayout:
                    // 200m
                    selectorDistanceView("200");
                    break;
                case R.id.km1RelativeLayout:
                    // 500m
                    selectorDistanceView("500");
                    break;
                case R.id.km2RelativeLayout:
                    // 1km
                    selectorDistanceView("1000");
                    break;
                case R.id.km5RelativeLayout:
                    // 2km
                    selectorDistanceView("2000");
                    break;
            }
        }
    };

    /**
     * 电量监听
     */
    private View.OnClickListener mBatteryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No limit is passed as null rather than a string, so getNearPublic can leave the
            // battery field out of the request.
            switch (v.getId()) {
                case R.id.allButteryRelativeLayout:
                    // 不限
                    selectorBatteryView(null);
                    break;
                case R.id.battery70RelativeLayout:
                    // 70%
                    selectorBatteryView("70");
                    break;
                case R.id.battery80RelativeLayout:
                    // 80%
                    selectorBatteryView("80");
                    break;
                case R.id.battery90RelativeLayout:
                    // 90%
                    selectorBatteryView("90");
                    break;
            }
        }
    };

    /**
     * Need options send 1 to 4 in layout order; 3 and 4 also change where the load chain starts.
     */
    private View.OnClickListener mNeedSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.needLeaseRelativeLayout:
                    // 需要租赁
                    selectorNeedSelectorView(1);
                    break;
                case R.id.needRentRelativeLayout:
                    // 需要转租
                    selectorNeedSelectorView(2);
                    break;
                case R.id.needPublicRelativeLayout:
                    // 我有转租
                    selectorNeedSelectorView(3);
                    break;
                case R.id.needHasRelativeLayout:
                    // 我有租赁
                    selectorNeedSelectorView(4);
                    break;
            }
        }
    };

    /**
     * 红包监听
     */
    private View.OnClickListener mRedEnvelopeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Red-envelope options send "99" for no filter, "1" and "0"; only "1" and "0" add
            // withredenvelope to the requests.
            switch (v.getId()) {
                case R.id.allRedEnvelopesRelativeLayout:
                    // 所有红包
                    selectorRedEnvelopeView("99");
                    break;
                case R.id.hasRedEnvelopesRelativeLayout:
                    // 有红包
                    selectorRedEnvelopeView("1");
                    break;
                case R.id.noRedEnvelopesRelativeLayout:
                    // 无红包
                    selectorRedEnvelopeView("0");
                    break;
            }
        }
    };

    /**
     * 定位监听
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Error code 0 is the only case treated as a fix; a null location or any other code
            // goes to the retry branch.
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                // 城市
                mCity = aMapLocation.getCity();
                mCityTextView.setText(aMapLocation.getCity());
                // The city is also published to MyApplication.mCurrentCity and kept for later
                // input-tip queries; the address line joins city, district, street and number
                // without separators.
                MyApplication.mCurrentCity = mCity;
                // 当前地址
                mCurrentAddressTextView.setText(aMapLocation.getCity() + aMapLocation.getDistrict()
                        + aMapLocation.getStreet() + aMapLocation.getStreetNum());
                // 地图
                mAMap.clear(true);
                LatLng desLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(desLatLng, mMapLevel));
                // 起点
                mStartPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // The fix becomes the route start, the loading centre and the pan anchor at once,
                // so onCameraChangeFinish measures later pans from here.
                mCurrentLongitude = aMapLocation.getLongitude();
                mCurrentLatitude = aMapLocation.getLatitude();
                // 地图结束点
                mFinishLongItude = mCurrentLongitude;
                mFinishLatiude = mCurrentLatitude;
                // 保存最后位置
                try {
                    // The fix is saved with latitude and longitude as strings so initMap can
                    // centre on it at the next launch; a save failure is only logged and loading
                    // still goes on.
                    JSONObject locationJson = new JSONObject();
                    locationJson.put("latitude", Double.toString(aMapLocation.getLatitude()));
                    locationJson.put("longitude", Double.toString(aMapLocation.getLongitude()));
                    User.get(NearDeviceActivity.this).setLastLocation(locationJson.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 清空
                mMarkList.clear();
                mCabinetMarkList.clear();
                mUmbrellaMarkList.clear();
                mConvenienceMarkList.clear();
                // 需求
                if (mNeedSelectorType == 3) {
                    getNearPublic(Double.toString(aMapLocation.getLatitude()),
                            Double.toString(aMapLocation.getLongitude()));
                } else if (mNeedSelectorType == 4) {
                    getNearlyUser(Double.toString(aMapLocation.getLatitude()),
                            Double.toString(aMapLocation.getLongitude()));
                } else {
                    getNearDevice(Double.toString(aMapLocation.getLatitude()),
                            Double.toString(aMapLocation.getLongitude()));
                }
            } else if (mLocationTimes <= 10) {
                // 定位失败，延迟重新定位
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Retries are capped by mLocationTimes, which starts at 1, is raised only
                        // here and is never reset: failures seen while it is 1 to 10 each schedule
                        // a retry 1.5 s later, so at most ten retries follow the first attempt
                        // during the activity's life.
                        mLocationTimes++;
                        try {
                            mlocationClient.stopLocation();
                            // The client is stopped and given freshly built options before it
                            // starts again.
                            setUpMap();
                            mlocationClient.startLocation();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1500L);
            }
        }
    };

    /*----------------------------------------------------------
     **
     ** 监听回调
     **
     ------------------------------------------------------------*/

    /**
     * 输入提示
     *
     * @param tipList 返回列表
     * @param code    状态码
     */
    @Override
    public void onGetInputtips(List<Tip> tipList, int code) {
        try {
            // Old tips are dropped first; a null tip list then throws to the outer catch and the
            // adapter is not refreshed.
            mSearchList.clear();
            for (int i = 0; i < tipList.size(); i++) {
                try {
                    Tip tip = tipList.get(i);
                    // Only tips with both a POI id and a coordinate are kept, since a pick has to
                    // move the map; each becomes a small JSON with name, district as address,
                    // longitude and latitude. A tip that fails is skipped without losing the rest.
                    if (tip.getPoiID() != null && tip.getPoint() != null) {
                        JSONObject addressJson = new JSONObject();
                        addressJson.put("name", tip.getName());
                        addressJson.put("address", tip.getDistrict());
                        addressJson.put("longitude", tip.getPoint().getLongitude());
                        addressJson.put("latitude", tip.getPoint().getLatitude());
                        mSearchList.add(addressJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The adapter is refreshed on the UI thread because the list view reads mSearchList
            // through it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 刷新列表
                    mSearcherAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回调点击结果
     *
     * @param tipJson 选择返回
     */
    @Override
    public void onLocationListener(JSONObject tipJson) {
        // A tip picked from the adapter becomes the new centre: the search panel closes, the tip
        // name replaces the hint, the map moves there at the current zoom, and the chain restarts.
        // The centre and the pan anchor are both set to the pick, so onCameraChangeFinish sees no
        // distance and starts no second load.
        try {
            // 隐藏键盘
            hideKeyboard(mInputEditText);
            mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
            mSearchLinearLayout.setVisibility(View.GONE);
            // 经度
            double dLongitude = tipJson.optDouble("longitude");
            // 纬度
            double dLatitude = tipJson.optDouble("latitude");
            // 名称
            String address = tipJson.optString("name");
            mInputTipTextView.setText(address);
            //  地图
            mAMap.clear(true);
            mCurrentLongitude = dLongitude;
            mCurrentLatitude = dLatitude;
            // 地图结束点
            mFinishLongItude = dLongitude;
            mFinishLatiude = dLatitude;
            // 目标点移动
            LatLng desLatLng = new LatLng(dLatitude, dLongitude);
            // 设置可视范围
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(desLatLng, mMapLevel));

            //  地图
            mMarkList.clear();
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();

            // 需求
            if (mNeedSelectorType == 3) {
                getNearPublic(Double.toString(dLatitude), Double.toString(dLongitude));
            } else if (mNeedSelectorType == 4) {
                getNearlyUser(Double.toString(dLatitude), Double.toString(dLongitude));
            } else {
                getNearDevice(Double.toString(dLatitude), Double.toString(dLongitude));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 回调点击结果
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same steps as onLocationListener, reading the tip from the adapter row that was tapped.
        try {
            // 隐藏键盘
            hideKeyboard(mInputEditText);
            mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
            mSearchLinearLayout.setVisibility(View.GONE);
            // 返回值
            JSONObject tipJson = (JSONObject) parent.getAdapter().getItem(position);
            // 经度
            double dLongitude = tipJson.optDouble("longitude");
            // 纬度
            double dLatitude = tipJson.optDouble("latitude");
            // 名称
            String address = tipJson.optString("name");
            mInputTipTextView.setText(address);
            //  地图
            mAMap.clear(true);
            mCurrentLongitude = dLongitude;
            mCurrentLatitude = dLatitude;
            // 地图结束点
            mFinishLongItude = dLongitude;
            mFinishLatiude = dLatitude;
            // 目标点移动
            LatLng desLatLng = new LatLng(dLatitude, dLongitude);
            // 设置可视范围
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(desLatLng, mMapLevel));

            //  地图
            mMarkList.clear();
            mCabinetMarkList.clear();
            mUmbrellaMarkList.clear();
            mConvenienceMarkList.clear();

            // 需求
            if (mNeedSelectorType == 3) {
                getNearPublic(Double.toString(dLatitude), Double.toString(dLongitude));
            } else if (mNeedSelectorType == 4) {
                getNearlyUser(Double.toString(dLatitude), Double.toString(dLongitude));
            } else {
                getNearDevice(Double.toString(dLatitude), Double.toString(dLongitude));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the settled position is used, in onCameraChangeFinish.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // 新的位置
        LatLng latLng = cameraPosition.target;
        // Reloads only when the map centre has moved farther than the radius from the last load
        // anchor, the result of LocationUtil.GetDistance being compared directly with mDistance.
        // Example: with "1000", a pan 1200 away re-anchors there and reloads; a pan of 800 keeps
        // the current marks and anchor.
        try {
            double dLatitude = latLng.latitude;
            double dLongitude = latLng.longitude;
            // 获取距离
            double dDis = LocationUtil.GetDistance(dLatitude, dLongitude, mFinishLatiude, mFinishLongItude);
            if (dDis > Integer.valueOf(mDistance)) {
                // The anchor and the current coordinates move together, so later circles, filter
                // reloads and route info use the new centre.
                mFinishLatiude = dLatitude;
                mFinishLongItude = dLongitude;
                mCurrentLongitude = dLongitude;
                mCurrentLatitude = dLatitude;

                // 地图
                mMarkList.clear();
                mCabinetMarkList.clear();
                mUmbrellaMarkList.clear();
                mConvenienceMarkList.clear();
                // 需求
                if (mNeedSelectorType == 3) {
                    // Here the coordinates are formatted by LocationUtil.getLocationNumber, while
                    // the other callers pass Double.toString values.
                    getNearPublic(LocationUtil.getLocationNumber(dLatitude), LocationUtil.getLocationNumber(dLongitude));
                } else if (mNeedSelectorType == 4) {
                    getNearlyUser(LocationUtil.getLocationNumber(dLatitude), LocationUtil.getLocationNumber(dLongitude));
                } else {
                    getNearDevice(LocationUtil.getLocationNumber(dLatitude), LocationUtil.getLocationNumber(dLongitude));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 路线规划
     */
    public void searchRouteResult() {
        // Plans a walking route from the last fix to the tapped marker; the answer arrives in
        // onWalkRouteSearched.
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
        // 步行路径规划查询对象，第一个参数表示路径规划的起点和终点，第二个参数表示步行查询模式
        RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
        // 异步路线规划步行查询接口
        mRouteSearch.calculateWalkRouteAsyn(query);
    }

    /**
     * 路线规划回调
     *
     * @param walkRouteResult 线路
     * @param errorCode       状态码
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
        // The dialog opened on the marker tap is closed before any result is looked at.
        disDialog();
        // 判断返回状态嘛
        float distance = 0;
        long time = 0;
        // 1000 is treated as success. Any other code still opens the panel with 0 m and 0 s, so it
        // shows the unknown-distance text; a success with no paths opens nothing.
        if (errorCode == 1000) {
            if (walkRouteResult != null && walkRouteResult.getPaths() != null) {
                if (walkRouteResult.getPaths().size() > 0) {
                    List<WalkPath> paths = walkRouteResult.getPaths();
                    List<LatLng> wayLatLngs = new ArrayList<>();
                    // Distance and duration are summed over all returned paths, and every step's
                    // points are joined into one line. Example: paths of 300 m/240 s and 500 m/400
                    // s give 800 m and 640 s.
                    for (WalkPath walkPath : paths) {
                        // 步行路径每一步的规划
                        List<WalkStep> walkSteps = walkPath.getSteps();
                        distance += walkPath.getDistance();
                        time += walkPath.getDuration();
                        for (WalkStep walkStep : walkSteps) {
                            // 步行每一步的坐标
                            List<LatLonPoint> latLonPoints = walkStep.getPolyline();
                            for (LatLonPoint latLonPoint : latLonPoints) {
                                wayLatLngs.add(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
                            }
                        }
                    }
                    // showMarkInfo clears the map, so the route line must be added after it, or
                    // the clear would erase it.
                    showMarkInfo(distance, time);
                    // 自定义纹理
                    mAMap.addPolyline(new PolylineOptions().
                            addAll(wayLatLngs)
                            .width(40)
                            .setUseTexture(true)
                            .geodesic(false)
                            .setCustomTexture(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_driver_icon)))
                            .color(Color.argb(200, 0, 0, 0)));
                }
            }
        } else {
            showMarkInfo(distance, time);
        }
    }

    /**
     * 显示标签信息
     *
     * @param distance 距离
     * @param time     时间
     */
    private void showMarkInfo(float distance, long time) {
        // Setting mIsDriverShow blocks further marker taps and the selector bar until a close
        // button or back clears it. If either total is 0 the known-distance row is hidden in
        // favour of the unknown text; for example the failure path passes 0 and 0.
        mIsDriverShow = true;
        // 设置有加载信息
        if (distance == 0 || time == 0) {
            mKnowLoadLinearLayout.setVisibility(View.GONE);
            mUnKnowLoadTextView.setVisibility(View.VISIBLE);
        } else {
            mKnowLoadLinearLayout.setVisibility(View.VISIBLE);
            mUnKnowLoadTextView.setVisibility(View.GONE);
        }
        // 判断需求是否为空
        if (mMarkJson != null) {
            // 获取消息发送者
            if (mMarkJson.optString("type").equalsIgnoreCase("need")) {
                // For a need record the person panel is filled; when the demander is the signed-in
                // user, its message and call buttons get the me-style background and icons.
                if (mMarkJson.optString("demanderuserid") != null
                        && mMarkJson.optString("demanderuserid").equalsIgnoreCase(User.get(this).getUserId())) {
                    // 我自己
                    mPersonMsgRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_me_drive_bg);
                    mPersonCallRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_me_drive_bg);
                    mPersonMsgImageView.setBackgroundResource(R.drawable.ic_un_normal_main_message_icon);
                    mPersonCallImageView.setBackgroundResource(R.drawable.ic_un_normal_main_call_icon);
                } else {
                    mPersonMsgRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_drive_bg);
                    mPersonCallRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_drive_bg);
                    mPersonMsgImageView.setBackgroundResource(R.drawable.ic_normal_main_message_icon);
                    mPersonCallImageView.setBackgroundResource(R.drawable.ic_normal_main_call_icon);
                }
                // 姓名
                mPersonNickNameTextView.setText(mMarkJson.optString("demanderaccount"));
                // 位置
                mPersonAddressTextView.setText(mMarkJson.optString("address"));
                // 我要求租
                if (mMarkJson.optString("producttype").equalsIgnoreCase("phoneholder")) {
                    mPersonNeedTextView.setText("需要小魔夹");
                } else {
                    mPersonNeedTextView.setText("需要雨伞");
                }
                // 设置所有星级
                setPersonStarLevel(5);
                // 头像
                if (mMarkJson.isNull("demandavatarurl")) {
                    // Only a null avatar URL sets the default image; otherwise the image view
                    // keeps whatever it showed before.
                    mPersonHeadPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                }
                // 判断红包
                if (!Boolean.valueOf(mMarkJson.optString("withredenvelope"))) {
                    // Boolean.valueOf is true only for the text true in any letter case, so a
                    // missing or other value hides the envelope row.
                    mPersonRedEnvelopeLinearLayout.setVisibility(View.GONE);
                } else {
                    mPersonRedEnvelopeLinearLayout.setVisibility(View.VISIBLE);
                    // The amount is shown as the raw field text followed by the yuan sign.
                    mPersonRedEnvelopesTextView.setText(mMarkJson.optString("redenvelopeamount") + "元");
                }
                // 距离
                mDistanceTextView.setText(LocationUtil.getDistance(distance));
                // 时间
                mTimeLongTextView.setText(LocationUtil.getTimeText(time));
                mSelectorLinearLayout.setVisibility(View.GONE);
                mPersonDriverLinearLayout.setVisibility(View.VISIBLE);
                mPersonDriverLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
            } else if (mMarkJson.optString("type").equalsIgnoreCase("public")) {
                // For a public record the offer panel is filled the same way, with battery fixed
                // at 100% and five stars.
                if (mMarkJson.optString("supplieruserid") != null
                        && mMarkJson.optString("supplieruserid").equalsIgnoreCase(User.get(this).getUserId())) {
                    // 我自己
                    mMsgRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_me_drive_bg);
                    mCallRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_me_drive_bg);
                    mMsgImageView.setBackgroundResource(R.drawable.ic_un_normal_main_message_icon);
                    mCallImageView.setBackgroundResource(R.drawable.ic_un_normal_main_call_icon);
                } else {
                    mMsgRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_drive_bg);
                    mCallRelativeLayout.setBackgroundResource(R.drawable.shape_rounded_normal_main_drive_bg);
                    mMsgImageView.setBackgroundResource(R.drawable.ic_normal_main_message_icon);
                    mCallImageView.setBackgroundResource(R.drawable.ic_normal_main_call_icon);
                }
                String nickName = mMarkJson.optString("supplieraccount");
                // 用户名
                mNickNameTextView.setText(nickName);
                // 雨伞地址
                mAddressTextView.setText(mMarkJson.optString("address"));
                // 雨伞SN
                mSnTextView.setText(mMarkJson.optString("articleequipmentsn"));
                // 雨伞需求
                if (mMarkJson.optString("producttype").equalsIgnoreCase("phoneholder")) {
                    // 小魔夹
                    mPublicNeedTextView.setText("转租小魔夹");
                } else {
                    // 雨伞
                    mPublicNeedTextView.setText("转租雨伞");
                }
                // 电量
                mBatteryImageView.setImageLevel(100);
                mBatteryTextView.setText("100%");
                // 星级
                setStarLevel(5);
                mBatteryTextView.setTextColor(Color.BLACK);
                // 头像
                if (mMarkJson.isNull("supplyavatarurl")) {
                    mHeadPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                }
                // 红包
                if (!Boolean.valueOf(mMarkJson.optString("withredenvelope"))) {
                    mRedEnvelopeLinearLayout.setVisibility(View.GONE);
                } else {
                    mRedEnvelopeLinearLayout.setVisibility(View.VISIBLE);
                    mRedEnvelopesTextView.setText(mMarkJson.optString("redenvelopeamount") + "元");
                }
                // 距离
                mDistanceTextView.setText(LocationUtil.getDistance(distance));
                // 时间
                mTimeLongTextView.setText(LocationUtil.getTimeText(time));

                mSelectorLinearLayout.setVisibility(View.GONE);
                mDriverLinearLayout.setVisibility(View.VISIBLE);
                // 设置动画
                mDriverLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
            } else if (mMarkJson.optString("type").equalsIgnoreCase("place")) {
                // A place record fills the cabinet panel from its nested placeExt object, with
                // name and address only.
                JSONObject markJson = mMarkJson.optJSONObject("placeExt");
                mCabinetNameTextView.setText(markJson.optString("name"));
                mCabinetAddressTextView.setText(markJson.optString("address"));
                // 距离
                mDistanceTextView.setText(LocationUtil.getDistance(distance));
                // 时间
                mTimeLongTextView.setText(LocationUtil.getTimeText(time));

                mSelectorLinearLayout.setVisibility(View.GONE);
                mCabinetDriveLinearLayout.setVisibility(View.VISIBLE);
                // 设置动画
                mCabinetDriveLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
            }
        }
        // The top distance bar is shown for every record, even when mMarkJson matched none of the
        // three types.
        mDistanceRelativeLayout.setVisibility(View.VISIBLE);
        mDistanceRelativeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top));
        // 删除全部点
        mAMap.clear(true);
        // mStartPoint is set only by a successful location fix, not by picking a search result.
        // Routes therefore always start at the device position, and the start marker is drawn
        // only once that fix has happened.
        if (mStartPoint != null) {
            mAMap.addMarker(getStartMark(new LatLng(mStartPoint.getLatitude(), mStartPoint.getLongitude())));
        }
        // The end marker is rebuilt by getMark with the record as its title, like the list
        // markers.
        mAMap.addMarker(getMark(new LatLng(mEndPoint.getLatitude(), mEndPoint.getLongitude()), mMarkJson));
    }

    /**
     * 出发点位置
     *
     * @param latLng
     */
    private MarkerOptions getStartMark(LatLng latLng) {
        // The start marker has no title; it only marks where the route begins.
        MarkerOptions markerOptions = new MarkerOptions();
        //标注经纬度
        markerOptions.position(latLng);//纬度在前，经度在后
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_start_icon)));
        markerOptions.draggable(false); //设置不可移动，默认不可动
        return markerOptions;
    }

    /**
     * 服务柜需求标签
     *
     * @param latLng
     * @param markJson
     */
    private MarkerOptions getCabinetMark(LatLng latLng, JSONObject markJson) {
        // Always uses the need icon; the title holds the record's JSON only when a record is
        // given.
        MarkerOptions markerOptions = new MarkerOptions();
        //标注经纬度
        markerOptions.position(latLng);//纬度在前，经度在后
        markerOptions.icon(mUmbrellaNeedMarkIcon);
        if (markJson != null) {
            markerOptions.title(markJson.toString()); //标签标题
        }
        markerOptions.draggable(false); //设置不可移动，默认不可动
        return markerOptions;
    }

    /**
     * 用户需求标签
     *
     * @param latLng
     * @param markJson
     */
    private MarkerOptions getUserMark(LatLng latLng, JSONObject markJson) {
        // Picks one of four icons: own need versus someone else's, each with or without envelope.
        // An envelope counts as absent when redenvelope is null, empty, the text null, or 0 as an
        // int; for example 5 picks the envelope icon and 0 the plain one.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);//纬度在前，经度在后
        // 判断是否为自己
        if (User.get(this).getUserId() != null && User.get(this).getUserId().equalsIgnoreCase(markJson.optString("demanduserid"))) {
            if (markJson.isNull("redenvelope") || markJson.optString("redenvelope").equalsIgnoreCase("") || markJson.optString("redenvelope").equalsIgnoreCase("null") || markJson.optInt("redenvelope") == 0) {
                // 无红包
                markerOptions.icon(mUmbrellaMarkIcon);
            } else {
                // 有红包
                markerOptions.icon(mUmbrellaRedEnvelopeMarkIcon);
            }
        } else {
            // 其他人
            if (markJson.isNull("redenvelope") || markJson.optString("redenvelope").equalsIgnoreCase("") || markJson.optString("redenvelope").equalsIgnoreCase("null") || markJson.optInt("redenvelope") == 0) {
                // 无红包
                markerOptions.icon(mUserMarkIcon);
            } else {
                // 有红包
                markerOptions.icon(mUserRedEnvelopeMarkIcon);
            }
        }
        if (markJson != null) {
            markerOptions.title(markJson.toString()); //标签标题
        }
        markerOptions.draggable(false); //设置不可移动，默认不可动
        return markerOptions;
    }

    /**
     * 获取标签
     *
     * @param latLng
     * @param markJson
     * @return
     */
    private MarkerOptions getMark(LatLng latLng, JSONObject markJson) {
        // The marker icon is an inflated view rendered to a bitmap by fromView. Its drawable
        // depends on type, then on producttype phoneholder versus anything else, then on
        // withredenvelope; place records and unknown types use the field icon.
        getLayoutInflater();
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_xmj_mark, null);
        // 电量
        TextView batTextView = (TextView) layout.findViewById(R.id.batteryTextView);
        // 电量图片
        ImageView batImageView = (ImageView) layout.findViewById(R.id.batImageView);
        // 图片
        ImageView imageView = (ImageView) layout.findViewById(R.id.markImageView);
        if (markJson.optString("type").equalsIgnoreCase("place")) {
            imageView.setBackgroundResource(R.drawable.ic_field_mark_icon);
        } else if (markJson.optString("type").equalsIgnoreCase("public")) {
            // 判断类型
            if (markJson.optString("producttype").equalsIgnoreCase("phoneholder")) {
                // 小魔夹
                if (Boolean.valueOf(markJson.optString("withredenvelope"))) {
                    imageView.setBackgroundResource(R.drawable.ic_new_public_red_envelope_mark_icon);
                } else {
                    imageView.setBackgroundResource(R.drawable.ic_new_public_xmj_mark_icon);
                }
            } else {
                // 雨伞
                if (Boolean.valueOf(markJson.optString("withredenvelope"))) {
                    imageView.setBackgroundResource(R.drawable.ic_umbrella_public_red_envelope_mark_icon);
                } else {
                    imageView.setBackgroundResource(R.drawable.ic_umbrella_public_mark_icon);
                }
            }
        } else if (markJson.optString("type").equalsIgnoreCase("need")) {
            // 判断类型
            if (markJson.optString("producttype").equalsIgnoreCase("phoneholder")) {
                // 小魔夹
                if (Boolean.valueOf(markJson.optString("withredenvelope"))) {
                    imageView.setBackgroundResource(R.drawable.ic_new_need_xmj_red_envelope_mark_icon);
                } else {
                    imageView.setBackgroundResource(R.drawable.ic_new_need_xmj_mark_icon);
                }
            } else {
                // 雨伞
                if (Boolean.valueOf(markJson.optString("withredenvelope"))) {
                    imageView.setBackgroundResource(R.drawable.ic_umbrella_need_red_envelope_mark_icon);
                } else {
                    imageView.setBackgroundResource(R.drawable.ic_umbrella_need_mark_icon);
                }
            }
        } else {
            imageView.setBackgroundResource(R.drawable.ic_field_mark_icon);
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);//纬度在前，经度在后
        // The layout is inflated above, so mMarkIcon is used only if inflation returned null.
        if (layout == null) {
            markerOptions.icon(mMarkIcon);
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromView(layout));
        }

        // The title carries the whole record as JSON text; the marker click listener parses it
        // back into mMarkJson.
        if (markJson != null) {
            markerOptions.title(markJson.toString()); //标签标题
        }
        markerOptions.draggable(false); //设置不可移动，默认不可动
        return markerOptions;
    }

    /**
     * 添加全部标签
     */
    private void addMarks() {
        // Draws from the cached lists only and never sends requests; clear(true) first removes old
        // markers, route lines and the previous circle.
        try {
            // 删除所有
            mAMap.clear(true);

            // Tab 1 draws every record in mMarkList, ignoring the show flags and the need filter.
            if (mSelectorType == 1) {
                // 所有标签集合
                if (mMarkList.size() > 0) {
                    for (int i = 0; i < mMarkList.size(); i++) {
                        JSONObject markJson = mMarkList.get(i);
                        double latitude;
                        double longitude;
                        // Place records keep their coordinates in placeExt, while public and need
                        // records carry them at the top level.
                        if (markJson.optString("type").equalsIgnoreCase("place")) {
                            latitude = markJson.optJSONObject("placeExt").optDouble("latitude");
                            longitude = markJson.optJSONObject("placeExt").optDouble("longitude");
                        } else {
                            latitude = markJson.optDouble("latitude");
                            longitude = markJson.optDouble("longitude");
                        }
                        mAMap.addMarker(getMark(new LatLng(latitude, longitude), markJson));
                    }
                }
            } else {
                // 服务柜标签
                if (mIsXMJShow) {
                    // On tabs 2 to 4 each list is drawn only when its show flag is set, and its
                    // records are skipped altogether while the need filter is 2 or 3.
                    if (mCabinetMarkList.size() > 0) {
                        for (int i = 0; i < mCabinetMarkList.size(); i++) {
                            JSONObject markJson = mCabinetMarkList.get(i);
                            double latitude;
                            double longitude;
                            if (markJson.optString("type").equalsIgnoreCase("place")) {
                                latitude = markJson.optJSONObject("placeExt").optDouble("latitude");
                                longitude = markJson.optJSONObject("placeExt").optDouble("longitude");
                            } else {
                                latitude = markJson.optDouble("latitude");
                                longitude = markJson.optDouble("longitude");
                            }
                            if (mNeedSelectorType == 2 || mNeedSelectorType == 3) {
                            } else {
                                // 服务柜雨伞
                                mAMap.addMarker(getMark(new LatLng(latitude, longitude), markJson));
                            }
                        }
                    }
                }

                // 雨伞标签
                if (mIsUmbrellaShow) {
                    if (mUmbrellaMarkList.size() > 0) {
                        for (int i = 0; i < mUmbrellaMarkList.size(); i++) {
                            JSONObject markJson = mUmbrellaMarkList.get(i);
                            double latitude;
                            double longitude;
                            if (markJson.optString("type").equalsIgnoreCase("place")) {
                                latitude = markJson.optJSONObject("placeExt").optDouble("latitude");
                                longitude = markJson.optJSONObject("placeExt").optDouble("longitude");
                            } else {
                                latitude = markJson.optDouble("latitude");
                                longitude = markJson.optDouble("longitude");
                            }
                            if (mNeedSelectorType == 2 || mNeedSelectorType == 3) {
                            } else {
                                // 服务柜雨伞
                                mAMap.addMarker(getMark(new LatLng(latitude, longitude), markJson));
                            }
                        }
                    }
                }

                // 便利标签
                if(mIsConvenienceShow){
                    if (mConvenienceMarkList.size() > 0){
                        for (int i = 0; i < mConvenienceMarkList.size(); i++) {
                            JSONObject markJson = mConvenienceMarkList.get(i);
                            double latitude;
                            double longitude;
                            if (markJson.optString("type").equalsIgnoreCase("place")) {
                                latitude = markJson.optJSONObject("placeExt").optDouble("latitude");
                                longitude = markJson.optJSONObject("placeExt").optDouble("longitude");
                            } else {
                                latitude = markJson.optDouble("latitude");
                                longitude = markJson.optDouble("longitude");
                            }
                            if (mNeedSelectorType == 2 || mNeedSelectorType == 3) {
                            } else {
                                // 服务柜雨伞
                                mAMap.addMarker(getMark(new LatLng(latitude, longitude), markJson));
                            }
                        }
                    }
                }
            }

            // The circle shows the load radius: mDistance metres around the current centre, so
            // "500" draws a 500 m circle.
            mMapCircle.center(new LatLng(mCurrentLatitude, mCurrentLongitude));
            mMapCircle.radius(Integer.valueOf(mDistance));
            // 设置区域
            mAMap.addCircle(mMapCircle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*----------------------------------------------------------
     **
     ** 网络请求
     **
     ------------------------------------------------------------*/

    /**
     * 创建融云并且发送消息
     *
     * @param otherUserId 对方用户id
     */
    private void sendRongImMessage(final String otherUserId) {
        //创建请求集合
        Map<String, String> map = new HashMap<String, String>();
        //请求Parame
        map.put("otheruserid", otherUserId);
        // The request names the partner and the signed-in user and carries the stored token.
        map.put("selfuserid", User.get(NearDeviceActivity.this).getUserId());
        map.put("token", User.get(NearDeviceActivity.this).getUserToken());

        ServiceApi.sendRongImMessage(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 服务器异常
                runOnUiThread(new Runnable() {
                    // Dialog and toast work is posted with runOnUiThread so it runs on the main
                    // thread whichever thread delivers this callback.
                    @Override
                    public void run() {
                        disDialog();
                        // 发送失败
                        Toast.makeText(getApplication(), "发送失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject resultJson = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 200 means the server accepted the request; only then is the
                            // chat message sent under the user's nickname. The server's message
                            // text is shown either way.
                            disDialog();
                            // 判断是否成功
                            if (resultJson.optInt("code") == 200) {
                                // 发送消息
                                MainUitl.sendMessage(otherUserId, User.get(NearDeviceActivity.this).getNickname());
                            }
                            // 提示返回信息
                            Toast.makeText(getApplication(), resultJson.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // 解析异常
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取附近上架的雨伞
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    private void getNearDevice(final String latitude, final String longitude) {
        try {
            // First link of the load chain: nearby places. The body asks for page 1 with 20
            // records and sends enabled true, the centre as strings and the radius; tabs 2 to 4
            // add a product type and model, tab 1 sends no product filter.
            JSONObject requeatJson = new JSONObject();
            JSONObject contentJson = new JSONObject();

            // 当前位置
            requeatJson.put("current", "1");
            // 页面分页条数
            requeatJson.put("size", "20");


            // 是否可用
            contentJson.put("enabled", "true");
            // 纬度
            contentJson.put("latitude", latitude);
            // 经度
            contentJson.put("longitude", longitude);
            // 距离
            contentJson.put("distance", mDistance);

            if (mSelectorType == 2) {
                // 服务柜
                contentJson.put("producttype", "cabinet");
                contentJson.put("productmodel", "MGS4G2");
            } else if(mSelectorType == 3){
                // 雨伞
                contentJson.put("producttype", "umholder");
                contentJson.put("productmodel", "UMHD");
            }else if (mSelectorType == 4) {
                // 便利商店
                contentJson.put("producttype", "convenience");
                contentJson.put("productmodel", "CV01");
            }

            requeatJson.put("entity", contentJson);

            // Taking a new generation here makes every earlier chain's pending callbacks stale, so
            // they return before touching the lists.
            final int generation = ++mLoadGeneration;
            ServiceApi.getNearlyField(User.get(NearDeviceActivity.this).getUserToken(), requeatJson.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer reload replaces this one; otherwise the chain goes on
                            // without places.
                            if (generation != mLoadGeneration) {
                                return;
                            }
                            Toast.makeText(getApplication(), "加载失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                            // Tab 4 has no later links, so a failure there just redraws whatever
                            // the lists hold.
                            if (mSelectorType != 4) {
                                getNearPublic(latitude, longitude);
                            } else {
                                addMarks();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not JSON throws here, outside the UI runnable, so the
                        // chain stops and nothing is redrawn.
                        JSONObject resultJson = new JSONObject(response.body().string());
                        final JSONArray stationMarkList = resultJson.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Results of a reload that a newer one replaced are dropped.
                                if (generation != mLoadGeneration) {
                                    return;
                                }
                                try {
                                    if (stationMarkList != null) {
                                        if (stationMarkList.length() > 0) {
                                            for (int i = 0; i < stationMarkList.length(); i++) {
                                                JSONObject markJson = stationMarkList.optJSONObject(i);
                                                // 标签类型
                                                markJson.put("type", "place");
                                                // Each record is tagged place and routed to the
                                                // current tab's list: 2 cabinet, 3 umbrella, 4
                                                // convenience, otherwise the combined list.
                                                if (mSelectorType == 2) {
                                                    mCabinetMarkList.add(markJson);
                                                } else if(mSelectorType == 3){
                                                    mUmbrellaMarkList.add(markJson);
                                                } else if (mSelectorType == 4) {
                                                    mConvenienceMarkList.add(markJson);
                                                } else {
                                                    mMarkList.add(markJson);
                                                }
                                            }
                                        }
                                    }
                                    // 根据状态位确定下一次检索
                                    if (mSelectorType != 4) {
                                        // Tabs 1 to 3 go on to public offers with the same centre
                                        // strings.
                                        getNearPublic(latitude, longitude);
                                    } else {
                                        // addMarks touches the map, so it runs on the UI thread.
                                        addMarks();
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
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取附近的资源
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    private void getNearPublic(final String latitude, final String longitude) {
        // Second link: public offers. Tabs 2 and 3 send a product type, the envelope filter is
        // sent unless it is "99", and the battery filter unless there is no limit.
        try {
            JSONObject requeatJson = new JSONObject();
            JSONObject contentJson = new JSONObject();

            // 当前位置
            requeatJson.put("current", "1");
            // 页面分页条数
            requeatJson.put("size", "20");

            // 纬度
            contentJson.put("latitude", latitude);
            // 经度
            contentJson.put("longitude", longitude);
            // 距离
            contentJson.put("distance", mDistance);

            if (mSelectorType == 2) {
                // 小魔夹
                contentJson.put("producttype", "phoneholder");
            } else if(mSelectorType == 3){
                // 雨伞
                contentJson.put("producttype", "umbrella");
            }

            // 判断是否有红包
            if (!mRedenvelope.equalsIgnoreCase("99")) {
                // 判断红包
                if (mRedenvelope.equalsIgnoreCase("1")) {
                    contentJson.put("withredenvelope", "true");
                } else if (mRedenvelope.equalsIgnoreCase("0")) {
                    contentJson.put("withredenvelope", "false");
                }
            }
            // 电量
            if (mBattery != null) {
                contentJson.put("batterypower", mBattery);
            }
            requeatJson.put("entity", contentJson);

            // This link takes its own generation, so a chain started after it invalidates its
            // answer too.
            final int generation = ++mLoadGeneration;
            ServiceApi.getNearlyPublic(User.get(NearDeviceActivity.this).getUserToken(), requeatJson.toString(), new Callback() {
                // A failed request ends the chain here: nothing is redrawn and no message is
                // shown, so places already added by the first link stay undrawn until the next
                // addMarks.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject resultJson = new JSONObject(response.body().string());
                        final JSONArray stationMarkList = resultJson.optJSONArray("records");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Results of a reload that a newer one replaced are dropped.
                                if (generation != mLoadGeneration) {
                                    return;
                                }
                                try {
                                    if (stationMarkList != null) {
                                        if (stationMarkList.length() > 0) {
                                            for (int i = 0; i < stationMarkList.length(); i++) {
                                                JSONObject markJson = stationMarkList.optJSONObject(i);
                                                // 标签类型
                                                markJson.put("type", "public");
                                                // Records are tagged public; tabs 2 and 3 have their
                                                // own lists and any other tab appends to mMarkList.
                                                if (mSelectorType == 2) {
                                                    mCabinetMarkList.add(markJson);
                                                } else if(mSelectorType == 3) {
                                                    mUmbrellaMarkList.add(markJson);
                                                } else {
                                                    mMarkList.add(markJson);
                                                }
                                            }
                                        }
                                    }
                                    // 根据状态位确定下一次检索
                                    if (mSelectorType != 4) {
                                        // Tab 4 ends with a redraw; the others go on to user
                                        // needs.
                                        getNearlyUser(latitude, longitude);
                                    } else {
                                        addMarks();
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
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户需求
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    private void getNearlyUser(final String latitude, final String longitude) {
        // Last link: nearby user needs. The request carries the radius, the product type on tabs 2
        // and 3 and the envelope filter, but no battery value.
        try {
            JSONObject requeatJson = new JSONObject();
            JSONObject contentJson = new JSONObject();

            // 当前位置
            requeatJson.put("current", "1");
            // 页面分页条数
            requeatJson.put("size", "20");

            // 纬度
            contentJson.put("latitude", latitude);
            // 经度
            contentJson.put("longitude", longitude);
            // 距离
            contentJson.put("distance", mDistance);

            requeatJson.put("entity", contentJson);

            if (mSelectorType == 2) {
                // 小魔夹
                contentJson.put("producttype", "phoneholder");
            } else if(mSelectorType == 3) {
                // 雨伞
                contentJson.put("producttype", "umbrella");
            }

            if (!mRedenvelope.equalsIgnoreCase("99")) {
                // 判断红包
                if (mRedenvelope.equalsIgnoreCase("1")) {
                    contentJson.put("withredenvelope", "true");
                } else if (mRedenvelope.equalsIgnoreCase("0")) {
                    contentJson.put("withredenvelope", "false");
                }
            }

            final int generation = ++mLoadGeneration;
            ServiceApi.getNearlyUser(User.get(NearDeviceActivity.this).getUserToken(), requeatJson.toString(), new Callback() {
                // As with public offers, a failed request ends the chain without a redraw.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject resultJson = new JSONObject(response.body().string());
                        final JSONArray xmjMarkList = resultJson.optJSONArray("records");
                        // 添加标签
                        runOnUiThread(new Runnable() {
                            // Always ends by redrawing, even when no records came back, unless a
                            // newer reload replaced this one.
                            @Override
                            public void run() {
                                if (generation != mLoadGeneration) {
                                    return;
                                }
                                try {
                                    if (xmjMarkList != null) {
                                        if (xmjMarkList.length() > 0) {
                                            for (int i = 0; i < xmjMarkList.length(); i++) {
                                                JSONObject markJson = xmjMarkList.optJSONObject(i);
                                                // 标签类型
                                                markJson.put("type", "need");
                                                // Records are tagged need and routed by tab the same
                                                // way as the public offers.
                                                if (mSelectorType == 2) {
                                                    mCabinetMarkList.add(markJson);
                                                } else if(mSelectorType == 3) {
                                                    mUmbrellaMarkList.add(markJson);
                                                } else {
                                                    mMarkList.add(markJson);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                addMarks();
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
     * Only walking routes are requested, so the bus, drive and ride callbacks the listener
     * requires are left empty.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errorCode) {

    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errorCode) {

    }

}
