/*
 * Lets the user pick a place on an AMap map and hands it back to the calling activity as province,
 * city, county, street, coordinates and a detail address. onCreate builds the views and the map
 * and starts a one-shot location client; a location fix moves the camera. Each time the camera
 * settles, the map center is reverse geocoded and the result is written into the string fields
 * that onRightButtonClick packs into the result intent. Typing in the search box requests input
 * tips, which fill mSearchList for SearchAdapter; picking a tip from the list or through the
 * adapter callback moves the map there and reverse geocodes that point. The fields hold whatever
 * the latest successful reverse geocode wrote, so confirming before any result arrives returns
 * nulls.
 */
package com.dortevex.xmj.release;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.SearchAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the listener for map camera moves, map load, geocoding, input tips, list clicks, adapter
 * selection and view clicks; every callback is wired to this instance in initUI or initMap.
 */
public class ReleaseLocationActivity extends BaseActivity implements AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, Inputtips.InputtipsListener, AdapterView.OnItemClickListener, SearchAdapter.OnLocationStateListener, View.OnClickListener {

    //地图视图
    private MapView mMapView;
    //地图
    private AMap mAMap;
    //地图小地标样式设置
    private MyLocationStyle myLocationStyle;
    //地图控件
    private UiSettings mUiSettings;
    //正在加载中TextView
    private TextView mLogText;
    private String mLogStr;

    //省
    private String mProvince;
    //市
    private String mCity;
    //州、县
    private String mCounty;
    //街道
    private String mStreet;
    //完整地址
    private String mAddress;
    //纬度
    private String mLatitude;
    //经度
    private String mLongitude;
    //详细地址
    private String mDetailsAddress;
    //显示地图中心点经过逆地理编码后的信息
    private TextView mAddressTextView;

    //点击后出现搜索输入框
    private LinearLayout mSearchLinearLayout;
    //带有动画的水平布局，搜索图标轻触后的布局
    private RelativeLayout mSearchRelativeLayout;
    //黑色遮罩层，点击任意空白处隐藏搜索输入框以及地址信息列表
    private RelativeLayout mBlackRelativeLayout;
    //带有动画的水平布局，收缩展现列表信息
    private LinearLayout mListviewLinearLayout;
    //搜索地址后的列表信息ListView
    private ListView mListview;
    //搜索地址信息Adapter
    private SearchAdapter mSearcherAdapter;
    //搜索输入框
    private EditText mSearchEditText;
    //根据字符查询输入提示语请求输入类对象
    private InputtipsQuery mInputquery;
    //搜索地址信息列表数据集合
    private List<JSONObject> mSearchList = new ArrayList();
    //定位参数
    public AMapLocationClientOption mLocationOption = null;
    //声明mLocationClient对象
    private AMapLocationClient mlocationClient;
    //地理信息编码
    private GeocodeSearch  mGeocodeSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.release_location_title);
        setContentView(R.layout.activity_release_location);
        // The confirm button's clicks arrive in onRightButtonClick, which returns the selection.
        setRightButtonText("确定");
        //初始化UI数据源
        initUI();
        //初始化地图数据源
        mMapView.onCreate(savedInstanceState);
        // initUI must run first because it assigns mMapView, and initMap creates mlocationClient,
        // so both must precede startLocation below or that call would hit a null client.
        initMap();
        //开启定位服务
        mlocationClient.startLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an onCreate that failed before initMap assigned the client.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        // A failure while destroying the map is printed and swallowed, so the activity still
        // finishes its teardown.
        try {
            //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
            mMapView.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //右键确定按钮被点击
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // Every extra is taken from the fields set by the last successful onRegeocodeSearched; a
        // field that no result has set yet is sent as null.
        try {
            Intent intent = new Intent();
            intent.putExtra(ReleaseActivity.PROVINCE,mProvince);//省
            intent.putExtra(ReleaseActivity.CITY, mCity);//市
            intent.putExtra(ReleaseActivity.COUNTY, mCounty);//县-州
            intent.putExtra(ReleaseActivity.STREET, mStreet);//街道
            intent.putExtra(ReleaseActivity.LATITUDE, mLatitude);//纬度
            intent.putExtra(ReleaseActivity.LONGITUDE, mLongitude);//经度
            intent.putExtra(ReleaseActivity.DETAILSADDRESS, mDetailsAddress);//详细地址
            setResult(RESULT_OK, intent);//标示返回结果
            finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v){
        // The mask and the search icon toggle the same search panel in opposite directions, each
        // acting only from the matching visibility state so the animation does not replay.
        int i = v.getId();
        // The mask only hides the panel while it is visible; on a hidden panel a click does
        // nothing.
        if (i == R.id.blackRelativeLayout) {
            if (mSearchLinearLayout.getVisibility() == View.VISIBLE) {
                //隐藏输入法
                hideKeyboard(mSearchEditText);
                //创建向下移动出屏幕的动画效果
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
                mListviewLinearLayout.startAnimation(animation);
                //隐藏搜素的linearLayout
                mSearchLinearLayout.setVisibility(View.GONE);

            }
        }  else if (i == R.id.searchRelativeLayout) {
            // The search icon only opens the panel while it is GONE, then slides the list in from
            // the bottom.
            if (mSearchLinearLayout.getVisibility() == View.GONE) {
                //显示输入法搜索框
                mSearchLinearLayout.setVisibility(View.VISIBLE);
                //加载自下至上弹出动画
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
                mListviewLinearLayout.startAnimation(animation);
            }
        }
    }

    //初始化UI数据源
    private void initUI(){
        mMapView = (MapView) findViewById(R.id.map);
        //显示地图中心点经过逆地理编码的地址信息
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        //点击后出现搜索输入框
        mSearchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
        //黑色遮罩层，点击任意空白处隐藏搜索输入框以及地址信息列表
        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        //搜索输入框
        mSearchEditText =(EditText) findViewById(R.id.searchEditText);
        //带有动画的水平布局，搜索图标轻触后的布局
        mSearchRelativeLayout  = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
        //带有动画的水平布局，收缩展现列表信息
        mListviewLinearLayout  = (LinearLayout) findViewById(R.id.listviewLinearLayout);
        //搜索地址后的列表信息ListView
        mListview = (ListView) findViewById(R.id.listview);
        //正在加载中TextView
        mLogText = (TextView) findViewById(R.id.logText);


        //初始化地址信息列表适配器
        mSearcherAdapter = new SearchAdapter(this, mSearchList);
        // Adapter selections come back through onLocationListener, list row clicks through
        // onItemClick; both end in the same map move and reverse geocode.
        mSearcherAdapter.setOnLocationStateListener(this);//指定地址选中监听
        mSearchRelativeLayout.setOnClickListener(this);//指定点击监听
        mBlackRelativeLayout.setOnClickListener(this);//指定点击监听
        //设置地址信息列表点击监听
        mListview.setOnItemClickListener(this);
        //设置Adapter列表填充
        mListview.setAdapter(mSearcherAdapter);
        //指定搜索输入框值变化监听
        mSearchEditText.addTextChangedListener(mTextWatcher);
    }

    //初始化地图数据源
    private void initMap(){
        // The map and its UiSettings are fetched only once; the listeners, geocoder, style and
        // location client below are set up again on every call.
        if (mAMap == null) {
            //获取地图对象
            mAMap = mMapView.getMap();
            //获取地图显示相关控件
            mUiSettings = mAMap.getUiSettings();
        }
        //指定地图在定点改变与地图加载完成监听
        mAMap.setOnCameraChangeListener(this);
        // The camera listener is what drives address lookup: each onCameraChangeFinish reverse
        // geocodes the new center.
        mAMap.setOnMapLoadedListener(this);

        //初始化地理信息编码类
        mGeocodeSearch = new GeocodeSearch(this);
        //指定地理信息编码监听
        mGeocodeSearch.setOnGeocodeSearchListener(this);

        //自定义小地标样式
        myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationType(1);//定位一次，且将视角移动到地图中心点。
        myLocationStyle.showMyLocation(true);//设置是否显示定位小蓝点，用于满足只想使用定位，不想使用定位小蓝点的场景
        myLocationStyle.strokeColor(0x00FFFFFF);//设置定位蓝点精度圆圈的边框颜色的方法（透明）。
        myLocationStyle.radiusFillColor(0x00FFFFFF);//设置定位蓝点精度圆圈的填充颜色的方法（透明）。
        myLocationStyle.strokeWidth(1);//设置定位蓝点精度圆圈的边框宽度的方法。

        //设置放大缩小是否显示
        mUiSettings.setZoomControlsEnabled(false);
        //设置放大缩小位置是否是靠地步
        mUiSettings.setZoomPosition(2);

        //显示地图当前位置的图标
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);

        //指定双点缩放时候是不是以地图中心作为缩放
        mAMap.getUiSettings().setGestureScaleByMapCenter(true);
        // The map's own location layer stays off; the camera is moved instead by mLocationListener
        // when the one-shot fix arrives.
        mAMap.setMyLocationEnabled(false);
        //设置定位样式
        mAMap.setMyLocationStyle(myLocationStyle);
        //初始化定位
        mlocationClient = new AMapLocationClient(getApplication());
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位回调监听
        mlocationClient.setLocationListener(mLocationListener);
        //设置地图定位参数
        setUpMap();

    }

    //设置地图定位参数
    private void setUpMap() {
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //不允许模拟定位
        mLocationOption.setMockEnable(false);
        //设置发送定位请求的间隔，单位ms
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }

    //地图定位经纬度信息事件监听
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        // The client is set to locate once, so this normally runs a single time per activity
        // start.
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A null location or a non-zero error code is ignored, leaving the map at its default
            // view and the address fields unset until the user moves the map or searches.
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //移除地图上所有标注
                    mAMap.clear();
                    // moveCamera to this point at zoom 18 ends in onCameraChangeFinish, which
                    // reverse geocodes it, so the first address shown comes from the device's fix.
                    LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    //根据经纬度移动地图同时设置缩放系数
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

                }
            }
        }
    };

    @Override
    public void onMapLoaded() {

    }

    /**
     * Builds an input-tips query for keyword q, biased to cityStr when it is non-empty and to no
     * city when it is null or empty; setCityLimit(false) lets tips from other cities through. An
     * empty keyword sends nothing, so the list keeps its previous tips. Results arrive in
     * onGetInputtips.
     */
    private void getAddressInfo(String cityStr,String q){
        try {
            String city = cityStr;
            if (q != null) {
                // Clearing the search box lands here and issues no request.
                if (q.equalsIgnoreCase("")) {

                } else {
                    if (city != null) {
                        if (city.equalsIgnoreCase("")) {
                            //根据提供的关键字数据及城市名称初始化输入提示查询请求
                            mInputquery = new InputtipsQuery(q, null);
                        } else {
                            //根据提供的关键字数据及城市名称初始化输入提示查询请求
                            mInputquery = new InputtipsQuery(q, city);
                        }
                    } else {
                        //根据提供的关键字数据及城市名称初始化输入提示查询请求
                        mInputquery = new InputtipsQuery(q, null);
                    }
                    //设置返回不限制在指定城市内
                    mInputquery.setCityLimit(false);
                    //初始化输入类对象
                    Inputtips inputTips = new Inputtips(this, mInputquery);
                    //设置Inputtips查询监听
                    inputTips.setInputtipsListener(this);
                    //开始异步查询
                    inputTips.requestInputtipsAsyn();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //列表中选中某项触发方法
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Closes the panel and keyboard, then centers the map on the picked tip and reverse
        // geocodes it; onLocationListener repeats these steps for picks made through the adapter.
        try {
            //隐藏输入法
            hideKeyboard(mSearchEditText);
            //创建向下移动出屏幕的动画效果
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
            mListviewLinearLayout.startAnimation(animation);
            //隐藏搜素的linearLayout
            mSearchLinearLayout.setVisibility(View.GONE);
            // The adapter is backed by mSearchList, whose entries onGetInputtips builds with
            // longitude and latitude keys; optDouble yields NaN if a key were missing.
            JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
            double longitude   =  jsonObject.optDouble("longitude");       //经度
            double latitude    =  jsonObject.optDouble("latitude");       //纬度
            //移除地图上所有标注
            mAMap.clear(true);
            LatLng latLng = new LatLng(latitude, longitude);
            //根据经纬度移动地图同时设置缩放系数
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            // Queries around the picked point with radius 200 and AMap coordinates;
            // onRegeocodeSearched receives the result.
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);//逆转地理编码查询条件：逆转地理编码查询的地理坐标点、查询范围、坐标类型。
            // The camera move above also ends in onCameraChangeFinish, which queries the same
            // center, so two results may arrive for one pick and the later one overwrites the
            // fields.
            mGeocodeSearch.getFromLocationAsyn(regeocodeQuery);  //逆转地理编码查询
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //搜索列表中地址被选中的回调方法
    @Override
    public void onLocationListener(JSONObject jsonObject) {
        // Same steps as onItemClick, but SearchAdapter passes the chosen JSONObject directly
        // instead of a list position.
        try {
            //隐藏输入法
            hideKeyboard(mSearchEditText);
            //创建向下移动出屏幕的动画效果
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
            mListviewLinearLayout.startAnimation(animation);
            //隐藏搜索的linearLayout
            mSearchLinearLayout.setVisibility(View.GONE);
            double longitude   =  jsonObject.optDouble("longitude");       //经度
            double latitude    =  jsonObject.optDouble("latitude");       //纬度
            //移除地图上所有标注
            mAMap.clear(true);
            LatLng latLng = new LatLng(latitude, longitude);
            //根据经纬度移动地图同时设置缩放系数
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);//逆转地理编码查询条件：逆转地理编码查询的地理坐标点、查询范围、坐标类型。
            mGeocodeSearch.getFromLocationAsyn(regeocodeQuery);  //逆转地理编码查询
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //地图位置在地图移动过程中的监听方法
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    //地图位置最终停留后的监听方法
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Every settle, including those caused by moveCamera, triggers a reverse geocode, so
        // dragging the map is enough to change the selection.
        Geo(cameraPosition.target);
    }

    //根据经纬度获取中心点地址的方法
    private void Geo(LatLng latLng) {
        // The result goes to onRegeocodeSearched, which updates the fields and the address text.
        LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    //地理编码查询完毕触发方法
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    //逆地理编码完毕触发方法
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Only result code 1000 is handled; any other code, or a result without a formatted
        // address, leaves the fields and the text unchanged.
        if (i == 1000) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                   && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                final String addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress() ;
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                mProvince = regeocodeAddress.getProvince();//省
                mCity     = regeocodeAddress.getCity();//市
                mCounty   = regeocodeAddress.getDistrict();//县-州
                mStreet   = regeocodeAddress.getTownship();//街道
                // Joins province, city and district with no separator, e.g. "P", "C" and "D" give
                // "PCD"; the first road name is appended below when there is one.
                mAddress = regeocodeAddress.getProvince()+regeocodeAddress.getCity()+regeocodeAddress.getDistrict();
                // The coordinates come from the query point rather than from the returned address,
                // and are turned into strings by concatenation with "".
                mLongitude = regeocodeResult.getRegeocodeQuery().getPoint().getLongitude() + "";//经度
                mLatitude = regeocodeResult.getRegeocodeQuery().getPoint().getLatitude() + "";//纬度
                // If reading roads, street number or AOIs throws, the exception is printed and
                // mDetailsAddress keeps what it held at that point; the text view is still updated
                // below.
                try {
                    // The detail address is the first road name plus the street number, unless the
                    // trimmed road name already equals that number. For example, road "A Rd" and
                    // number "5" give "A Rd5". With no roads, mDetailsAddress starts empty.
                    mDetailsAddress = "";
                    if(regeocodeAddress.getRoads().size()>0){
                        final String streetName = regeocodeAddress.getRoads().get(0).getName();
                        if (!streetName.trim().equalsIgnoreCase(regeocodeAddress.getStreetNumber().getNumber())){
                            mDetailsAddress = streetName + regeocodeAddress.getStreetNumber().getNumber();
                        }else{
                            mDetailsAddress = streetName;
                        }
                        mAddress = mAddress + streetName;
                    }
                    // The first AOI name is appended unless the detail address already equals it.
                    // If mDetailsAddress is still empty here, it becomes the AOI name.
                    if(regeocodeAddress.getAois().size()>0){
                        if (!mDetailsAddress.equalsIgnoreCase(regeocodeAddress.getAois().get(0).getAoiName())){
                            mDetailsAddress = mDetailsAddress+regeocodeAddress.getAois().get(0).getAoiName();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The formatted address, not mDetailsAddress, is what the user sees; the update is
                // posted to the UI thread, and addressName is final so the Runnable can capture
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddressTextView.setText(addressName);
                    }
                });
            }
        }
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int i) {
        try {
            // Old tips are dropped before the new ones are added; the result code i is not
            // checked. With a null tipList the outer catch is reached after clearing, and
            // notifyDataSetChanged is skipped.
            mSearchList.clear();
            for (int j = 0; j < tipList.size(); j++) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    Tip item = tipList.get(j);
                    // Tips without a POI id or a point are skipped, since picking an entry needs
                    // coordinates to move the map to.
                    if (item.getPoiID() != null) {
                        if (item.getPoint() != null) {
                            jsonObject.put("name", item.getName());
                            // The "address" key holds the tip's district, not a street address.
                            jsonObject.put("address", item.getDistrict());
                            jsonObject.put("longitude", item.getPoint().getLongitude());
                            jsonObject.put("latitude", item.getPoint().getLatitude());
                            mSearchList.add(jsonObject);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The adapter is notified on the UI thread because it reads mSearchList while drawing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSearcherAdapter.notifyDataSetChanged();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        }

    //搜索输入框值发生变化监听
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // The city from the last reverse geocode biases the tips; before any result, mCity
                // is null and no city is used.
                if (mCity != null) {
                    getAddressInfo(mCity, charSequence.toString());
                } else {
                    getAddressInfo(null, charSequence.toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void hideKeyboard(View view) {
        // Hides the soft keyboard attached to the given view's window; callers pass the search
        // box.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);//隐藏软键盘
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
