/*
 * Lets the user choose up to five devices that the server lists as unpublished, from a paged list,
 * and publish them together at one location. On start it asks for location permission, takes one
 * AMap fix, reverse geocodes it to fill the province, city, district, street and detail fields,
 * and asks the server for the area codes of that point. The user may pick a place in
 * ReleaseLocationActivity instead. Tapping a row toggles it: selecting adds a release entry built
 * from the current location fields to array, and deselecting removes that entry by MAC. The
 * release button posts array, marks the released devices offline in the local device table and
 * closes the screen.
 */
package com.dortevex.xmj.release;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.OrderUtil;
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

public class ListReleaseActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GeocodeSearch.OnGeocodeSearchListener {
	private RelativeLayout mLocationRelativeLayout;
	private TextView mLocationAddressTextView;
	private EditText mAddressDetails;
	private PullToRefreshListView mListview;
	private Button mReleaseButton;
	private GeocodeSearch mGeocodeSearch;
	private AMapLocationClient mlocationClient;
	public AMapLocationClientOption mLocationOption = null;
	private MyProgressDialog mMyProgressDialog;
	private XMJAdapter mAdapter;
	/**
	 * Number of the last page whose rows were added to mItems. It is set only when a response is
	 * applied, so a next-page pull made before then asks for the same page again.
	 */
	private int mLastPage;
	/**
	 * Page count derived from the server's totalCount by getPageTotal. Pulling from the end stops
	 * asking for pages once mLastPage reaches it.
	 */
	private int mToltal;
	// Raised with every page-1 request, so answers to requests made before it are dropped.
	private int mRequestSeq;
	private String mLatitude;
	private String mLongitude;
	private String mProvince;
	private String mCity;
	private String mCounty;
	private String mStreet;
	private String mAddress;
	private String mDetailsAddress;
	/**
	 * The four area codes are filled only by getAddressInfo's response and copied into each
	 * release entry when a row is selected.
	 */
	private String mProvinceCode;
	private String mCityCode;
	private String mCountyCode;
	private String mStreetCode;
	/**
	 * Rows from every loaded page, in load order, each carrying an added "check" flag. The adapter
	 * shows a copy, so changes appear only after setItems.
	 */
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	/**
	 * Release entries, one per selected row and at most five. listRelease sends this array, and it
	 * is replaced with an empty one after a successful release.
	 */
	private JSONArray array = new JSONArray();
	private Handler mHandler = new Handler();

	/**
	 * Wires up the list and its two pull directions, prepares the location client, then starts the
	 * location flow and the first page load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.list_release_title);
		setContentView(R.layout.activity_list_release);
		mAdapter = new XMJAdapter();
		mAddressDetails = (EditText) findViewById(R.id.addressDetails);
		mLocationRelativeLayout = (RelativeLayout) findViewById(R.id.locationRelativeLayout);
		mLocationAddressTextView = (TextView) findViewById(R.id.locationAddressTextView);
		mListview = (PullToRefreshListView) findViewById(R.id.listview);
		mReleaseButton = (Button) findViewById(R.id.releaseButton);
		mListview.setAdapter(mAdapter);
		mListview.setMode(PullToRefreshBase.Mode.BOTH);
		mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling from the end appends the next page. Pulling from the start clears the
				// rows and reloads page 1, which also raises mRequestSeq so late answers for older
				// pages are dropped.
				switch (refreshView.getCurrentMode()) {
					case PULL_FROM_END:
						if (mLastPage < mToltal) {
							getXMJList(Integer.toString(mLastPage + 1));
						}
						// The spinner is closed after a fixed 2000 ms whether or not the request
						// has answered, and also when there was no further page to ask for.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mListview.onRefreshComplete();
							}
						}, 2000);
						break;
					case PULL_FROM_START:
						mLastPage = 1;
						mItems.clear();
						getXMJList("1");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mListview.onRefreshComplete();
							}
						}, 2000);
						break;
				}
			}
		});
		mListview.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				switch (refreshView.getCurrentMode()) {
					case PULL_FROM_START:
						mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
						break;
					case PULL_FROM_END:
						mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
						break;
				}
			}
		});
		mListview.setOnItemClickListener(this);
		mLocationRelativeLayout.setOnClickListener(this);
		mReleaseButton.setOnClickListener(this);
		initLocation();
		// With permission already held, the fix starts at once behind a progress dialog. Otherwise
		// it starts from onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
			}
		} else {
			showDialog(getString(R.string.release_location_tip));
			mlocationClient.startLocation();
		}
		// The first page is requested in every case, even while permission is still being asked
		// for.
		mItems.clear();
		mLastPage = 1;
		getXMJList("1");
	}

	/**
	 * Request code 200 is the ReleaseLocationActivity pick from onClick. The picked place replaces
	 * the geocoded fields, and its area codes are fetched again for the new coordinates.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 200) {
			mProvince = data.getStringExtra(ReleaseActivity.PROVINCE);
			mCity = data.getStringExtra(ReleaseActivity.CITY);
			mCounty = data.getStringExtra(ReleaseActivity.COUNTY);
			mStreet = data.getStringExtra(ReleaseActivity.STREET);
			mLongitude = data.getStringExtra(ReleaseActivity.LONGITUDE);
			mLatitude = data.getStringExtra(ReleaseActivity.LATITUDE);
			mDetailsAddress = data.getStringExtra(ReleaseActivity.DETAILSADDRESS);
			mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
			mAddressDetails.setText(mDetailsAddress);
			mAddressDetails.setSelection(mDetailsAddress.length());
			getAddressInfo(mLongitude, mLatitude);
		}
	}

	/**
	 * Only the first grant result, for fine location, decides the outcome. A denial closes the
	 * screen with a location-failed message.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if ( grantResults.length > 0 ) {
			if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				showDialog(getString(R.string.release_location_tip));
				mlocationClient.startLocation();
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				finish();
				Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.locationRelativeLayout:
				startActivityForResult( new Intent(this, ReleaseLocationActivity.class), 200);
				break;
			case R.id.releaseButton:
				// Release needs at least one selected row. The dialog stays up until listRelease's
				// callback closes it.
				if (array.length() == 0) {
					Toast.makeText(getApplication(), R.string.list_release_no_check, Toast.LENGTH_SHORT).show();
					return;
				}
				showDialog(getString(R.string.release_release_xmj));
				listRelease();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
			if (jsonObject.optBoolean("check")) {
				jsonObject.put("check", false);
				mItems.set(position - 1, jsonObject);
				// The entry is found by case-insensitive MAC match, so the index passed to remove
				// is never -1 here.
				if (hasCheck(jsonObject.optString("mac"))) {
					int index = getCheckIndex(jsonObject.optString("mac"));
					array.remove(index);
				}
				mAdapter.setItems(mItems);
			} else {
				// Selecting is refused at five entries or with no known coordinates. An entry
				// keeps the location as it was when it was added, so moving the location later
				// does not change entries already in array.
				if (array.length() >= 5) {
					Toast.makeText(getApplication(), R.string.list_release_max, Toast.LENGTH_SHORT).show();
					return;
				}
				if (mLatitude == null || mLongitude == null) {
					Toast.makeText(getApplication(), R.string.main_location_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject obj = new JSONObject();
				obj.put("supplyuserid", User.get(this).getUserId());
				obj.put("phoneholdermac", jsonObject.optString("mac"));
				obj.put("description", "小魔夹");
				obj.put("provinceareacode", mProvinceCode);
				obj.put("cityareacode", mCityCode);
				obj.put("districtareacode", mCountyCode);
				obj.put("streetareacode", mStreetCode);
				obj.put("address", mCity + mCounty + mStreet + mDetailsAddress);
				obj.put("redenvelope", "0");
				// Each coordinate is the current value plus getRandomNumber(), added through
				// OrderUtil.add.
				obj.put("latitude", Double.toString(OrderUtil.add(getRandomNumber(), Double.valueOf(mLatitude))));
				obj.put("longitude", Double.toString(OrderUtil.add(getRandomNumber(), Double.valueOf(mLongitude))));
				array.put(obj);
				jsonObject.put("check", true);
				mItems.set(position - 1, jsonObject);
				mAdapter.setItems(mItems);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化位置信息
	 */
	private void initLocation() {
		// Creates the geocoder and a single-fix location client. onCreate needs both before it
		// starts any fix.
		mGeocodeSearch = new GeocodeSearch(this);
		mGeocodeSearch.setOnGeocodeSearchListener(this);
		mlocationClient = new AMapLocationClient(getApplication());
		mlocationClient.setLocationListener(mLocationListener);
		setUpMap();
	}

	/**
	 * 设置定位参数
	 */
	private void setUpMap() {
		// 初始化定位参数
		mLocationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// 设置返回地址信息
		mLocationOption.setNeedAddress(true);
		// 设置只定位一次
		mLocationOption.setOnceLocation(true);
		// 设置不允许模拟位置
		mLocationOption.setMockEnable(false);
		// 设置定位间隔,单位毫秒
		mLocationOption.setInterval(2000);
		// 给定位客户端对象设置定位参数
		mlocationClient.setLocationOption(mLocationOption);
	}

	/**
	 * A fix with error code 0 is passed to Geo for reverse geocoding, and only onRegeocodeSearched
	 * closes the dialog after that. A null fix does nothing.
	 */
	public AMapLocationListener mLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			if (aMapLocation != null) {
				// Only a fix with error code 0 is reverse geocoded. A failed fix closes the
				// location dialog with an error message.
				if (aMapLocation.getErrorCode() == 0) {
					LatLng mLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
					Geo(mLatLng);
				} else {
					disDialog();
					Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Asks AMap for the address within a radius of 200 metres of the point. The answer comes back
	 * through onRegeocodeSearched.
	 */
	private void Geo(LatLng mLatLng) {
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mLatLng.latitude, mLatLng.longitude), 200, "autonavi");
		mGeocodeSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int i) {
		// 1000 is the AMap search success code. Other codes and empty addresses leave the fields
		// as they were and close the dialog with an error message.
		if (i == 1000 && result != null) {
			if (null == result.getRegeocodeAddress() || null == result.getRegeocodeAddress().getFormatAddress()) {
				disDialog();
				Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
			} else {
				// The detail text is built from the first road and its street number, then the
				// first AOI name. For example, road "North Road", number "12" and AOI "Park" give
				// "North Road12Park". With neither road nor AOI it stays empty.
				final String addressName = result.getRegeocodeAddress().getFormatAddress();
				RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
				mProvince = regeocodeAddress.getProvince();
				mCity = regeocodeAddress.getCity();
				mCounty = regeocodeAddress.getDistrict();
				mStreet = regeocodeAddress.getTownship();
				mAddress = regeocodeAddress.getProvince() + regeocodeAddress.getCity() + regeocodeAddress.getDistrict();
				mLongitude = result.getRegeocodeQuery().getPoint().getLongitude() + "";
				mLatitude = result.getRegeocodeQuery().getPoint().getLatitude() + "";
				// The area-code request uses the coordinates of the query, not the address text,
				// and runs alongside the UI update below.
				getAddressInfo(mLongitude, mLatitude);
				mDetailsAddress = "";
				if (regeocodeAddress.getRoads().size() > 0) {
					String road = regeocodeAddress.getRoads().get(0).getName();
					mDetailsAddress = road + regeocodeAddress.getStreetNumber().getNumber();
					mAddress = mAddress + road;
				}
				if (regeocodeAddress.getAois().size() > 0) {
					String aoiName = regeocodeAddress.getAois().get(0).getAoiName();
					mDetailsAddress = mDetailsAddress + aoiName;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
						mAddressDetails.setText(addressName);
						mAddressDetails.setText(mDetailsAddress);
						mAddressDetails.setSelection(mDetailsAddress.length());
					}
				});
			}

		} else {
			disDialog();
			Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces the stored dialog reference with a newly shown one. disDialog closes only the
	 * dialog referenced last.
	 */
	private void showDialog(String str) {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(str);
	}

	private void setDialogImage(int resId) {
		if (mMyProgressDialog != null) {
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(resId);
		}
	}

	private void delayedDisDialog() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		}, 1000);
	}

	/**
	 * A null dialog is skipped. Any exception from dismiss is caught and printed, so callers in
	 * network callbacks never see it.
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
	 * Failures are ignored, so the area codes keep their earlier values, or stay null if never
	 * set.
	 */
	private void getAddressInfo(String longitude, String latitude) {
		Map<String, String> params = new HashMap<>();
		params.put("longitude", longitude);
		params.put("latitude", latitude);
		params.put("token", User.get(this).getUserToken());
		ServiceApi.getAddressInfo(params, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					if (json.optInt("code") == 200) {
						JSONObject record = json.optJSONObject("record");
						String towncode = record.optString("towncode");
						// The code's prefixes give the four levels: 2, 4, 6 and 9 characters. A
						// code shorter than nine characters throws inside the try; codes assigned
						// before that point keep their new values.
						mProvinceCode = towncode.substring(0, 2);
						mCityCode = towncode.substring(0, 4);
						mCountyCode = towncode.substring(0, 6);
						mStreetCode = towncode.substring(0, 9);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Page-1 calls raise mRequestSeq. Every call captures the value current at that moment, so any
	 * request made before the latest page-1 call is discarded when it answers.
	 */
	private void getXMJList(final String page) {
		if ("1".equals(page)) {
			mRequestSeq++;
		}
		final int seq = mRequestSeq;
		try {
			Map<String, String> params = new HashMap<>();
			params.put("page", page);
			params.put("holderuserid", User.get(this).getUserId());
			params.put("limit", "10");
			params.put("publishstatus", "unpub");
			params.put("producttype", "phoneholder");
			params.put("token", User.get(this).getUserToken());
			ServiceApi.getXMJList(params, new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						JSONObject json = new JSONObject(response.body().string());
						mToltal = getPageTotal(json.optInt("totalCount"));
						JSONArray array = json.optJSONArray("result");
						final ArrayList<JSONObject> rows = new ArrayList<>();
						// Only rows with publishstatus 0 are kept, each given an unchecked "check"
						// flag. A page with none still advances mLastPage.
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array.optJSONObject(i);
								if (jsonObject.optInt("publishstatus") == 0) {
									jsonObject.put("check", false);
									rows.add(jsonObject);
								}
							}
						}
						// mItems is only changed on the UI thread. The adapter works on its own
						// copy of mItems. Additions show only after setItems runs.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (seq != mRequestSeq) {
									return;
								}
								mItems.addAll(rows);
								mLastPage = Integer.parseInt(page);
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
	 * Ceiling division by the page size of 10 used in getXMJList. For example, 25 gives 2 + 1 = 3,
	 * 20 gives 2, and 0 gives 0.
	 */
	private int getPageTotal(int size) {
		int totalCount = size / 10;
		if ((size % 10) > 0) {
			totalCount = totalCount + 1;
		}
		return totalCount;
	}

	/**
	 * Sends every entry in array with the user token. Both the success and the error outcomes are
	 * handled on the UI thread, where the dialog is closed.
	 */
	private void listRelease() {
		ServiceApi.listRelease(User.get(this).getUserToken(), array, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();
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
								// upDataDevice must run before array is replaced, because it walks
								// the entries just released.
								upDataDevice();
								mLastPage = 1;
								mItems.clear();
								array = new JSONArray();
								getXMJList("1");
								Toast.makeText(getApplication(), "发布成功", Toast.LENGTH_SHORT).show();
								finish();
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
							Toast.makeText(getApplication(), R.string.release_analysis_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}

	class ViewHolder {
		TextView snTextView;
		ImageView batteryImageView;
		TextView batteryTextView;
		ImageView checkImageView;
	}

	/**
	 * Keeps its own list, which setItems replaces with a copy of the given one. The rows are the
	 * same JSONObjects that are in mItems.
	 */
	class XMJAdapter extends BaseAdapter {
		private ArrayList<JSONObject> items = new ArrayList<>();

		public void setItems(ArrayList<JSONObject> list) {
			items.clear();
			items.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.item_list_release, null);
				holder.snTextView = (TextView) view.findViewById(R.id.snTextView);
				holder.batteryImageView = (ImageView) view.findViewById(R.id.batteryImageView);
				holder.batteryTextView = (TextView) view.findViewById(R.id.batteryTextView);
				holder.checkImageView = (ImageView) view.findViewById(R.id.checkImageView);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try {
				JSONObject jsonObject = (JSONObject) getItem(i);
				holder.snTextView.setText(jsonObject.optString("sn"));
				int batteryPower = jsonObject.optInt("batterypower");
				// Battery values above 100 are shown as 100; for example, 130 becomes image level
				// 100 and text "100".
				if (batteryPower > 100) {
					batteryPower = 100;
				}
				holder.batteryImageView.setImageLevel(batteryPower);
				holder.batteryTextView.setText(batteryPower + "");
				boolean isCheck = jsonObject.optBoolean("check");
				holder.checkImageView.setBackgroundResource(isCheck ? R.drawable.ic_list_release_check : R.drawable.ic_list_release_uncheck);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	private double getRandomNumber() {
		int randomNumber = (int) Math.random();
		while (randomNumber * 10 == 10) {
			randomNumber = (int) Math.random();
		}
		return OrderUtil.div(randomNumber * 10, 1E06);
	}

	/**
	 * Matches ignoring case on the "phoneholdermac" field of the entries in array.
	 */
	private boolean hasCheck(String mac) {
		boolean isTrue = false;
		if (array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.optJSONObject(i);
				if (jsonObject.optString("phoneholdermac").equalsIgnoreCase(mac)) {
					isTrue = true;
					break;
				}
			}
		}
		return isTrue;
	}

	/**
	 * Same search as hasCheck, returning the first matching index, or -1 when there is no match.
	 */
	private int getCheckIndex(String mac) {
		int index = -1;
		if (array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.optJSONObject(i);
				if (jsonObject.optString("phoneholdermac").equalsIgnoreCase(mac)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Each released MAC is given colons and upper-cased to match the jid column. Only devices that
	 * already have a row are disconnected and marked offline, with rssi 0 and released. A
	 * disconnect error is caught, so the row is still updated.
	 */
	private void upDataDevice() {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			String mac = BluetoothUtil.addMacColon(object.optString("phoneholdermac")).toUpperCase();
			if (hasExit(mac)) {
				try {
					LeProxy.getInstance().disconnect(mac);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ContentValues contentValues = new ContentValues();
				contentValues.put("online", false);
				contentValues.put("rssi", 0);
				contentValues.put("release", true);
				getContentResolver().update(DeviceMetaData.CONTENT_URI, contentValues, "jid=?", new String[]{mac});
			}
		}
	}

	/**
	 * True when the device table holds at least one row with this jid. The cursor is closed before
	 * returning.
	 */
	private boolean hasExit(String jid) {
		Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
		boolean isTrue = cursor.moveToFirst();
		cursor.close();
		return isTrue;
	}
}
