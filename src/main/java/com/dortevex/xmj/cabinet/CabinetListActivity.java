/*
 * Shows a paged, filterable list of cabinets loaded from the server and lets the user open, locate
 * or remove one. Each list load builds a JSON request from the current search term (store name or
 * SN) and status filter, sends it through ServiceApi, and on the UI thread appends the returned
 * rows to mItems before copying them into CabinetAdapter. Page-1 loads come from onResume, the
 * search button, the status popup and pull-down; each clears mItems and starts a new request
 * generation so late replies from older loads are ignored. Pull-up loads the next page until the
 * computed page count is reached. The user's role, read once in onCreate, decides whether rows
 * show the remove control and whether the add button stays visible.
 */
package com.dortevex.xmj.cabinet;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.util.TimeUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles both row clicks, which open details, and clicks on the search bar, search-type selector
 * and add button through one onClick switch.
 */
public class CabinetListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private LinearLayout mSearchLinearLayout;
	private EditText mSnEditText;
	private RelativeLayout mSearchRelativeLayout;
	private PullToRefreshListView mListView;
	private CabinetAdapter mAdapter;
	private RelativeLayout mListViewRelativeLayout;
	private LinearLayout mEmptyLinearLayout;
	private RelativeLayout mAddRelativeLayout;

	private PopupWindow mPopupWindow;
	private View mTopView;
	private RelativeLayout mAllRelativeLayout;
	private RelativeLayout mOnlineRelativeLayout;
	private RelativeLayout mOfflineRelativeLayout;
	private RelativeLayout mFaultRelativeLayout;
	private RelativeLayout mPrivateRelativeLayout;
	private RelativeLayout mBgRelativeLayout;
	
	/**
	 * Status filter: 1 all, 2 online, 3 offline, 4 fault, 5 private. It is set to 1 in onCreate
	 * and changed only by the popup selector.
	 */
	private int mMsgType = -1;
	private int mLastMsgType = -1;
	private int mFaultNum;
	private int mPrivateNum;
	
	private boolean mIsSearch;

	/**
	 * Rows accumulated across loaded pages. CabinetAdapter shows a copy taken at each setItems
	 * call, so clearing this list does not change the screen until the next response arrives.
	 */
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	private Handler mHandler = new Handler();

	/**
	 * Formats the offline timestamp and the current time into strings for TimeUtil.getTimeOut when
	 * a row is offline.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private LinearLayout mSearchSelectorLinearLayout;
	private TextView mSearchSelectorTextView;
	private LinearLayout mSelectorLinearLayout;
	private RelativeLayout mNameRelativeLayout;
	private RelativeLayout mSnRelativeLayout;
	private ImageView mSearchSelectorImageView;
	
	private MyProgressDialog mMyProgressDialog;
	
	/**
	 * After a search at most one of mName and mSn is non-null; both null means an unfiltered list.
	 */
	private String mName;
	private String mSn;
	/**
	 * 1 searches by store name, 2 by SN; chosen through the selector rows and read when the search
	 * button is pressed.
	 */
	private int mSearchType;
	
	/**
	 * Highest page loaded so far, counted from 1. It is incremented before a pull-up request and
	 * stepped back when that request fails.
	 */
	private int mLastPage;
	/**
	 * Generation counter bumped by each page-1 request; callbacks compare their captured value to
	 * it.
	 */
	private int mRequestSeq;
	/**
	 * Page count from the last successful response, computed by getPageTotal; pull-up stops
	 * requesting once mLastPage reaches it.
	 */
	private int mToltal;
	private MsgTipDialog mMsgTipDialog;
	
	private JSONArray mUserArray;
	/**
	 * Role code derived in onCreate; 2 (landlord or repairman) is the only value that shows the
	 * per-row remove control.
	 */
	private int mUserType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(getString(R.string.cabinet_list_title));
		setContentView(R.layout.activity_cabinet_list);
		mAdapter = new CabinetAdapter();
		mSearchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
		mSnEditText = (EditText) findViewById(R.id.snEditText);
		mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
		mListViewRelativeLayout = (RelativeLayout) findViewById(R.id.listViewRelativeLayout);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);
		mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
		mSearchSelectorLinearLayout = (LinearLayout) findViewById(R.id.searchSelectorLinearLayout);
		mSearchSelectorTextView = (TextView) findViewById(R.id.searchSelectorTextView);
		mSearchSelectorImageView = (ImageView) findViewById(R.id.searchSelectorImageView);
		mSelectorLinearLayout = (LinearLayout) findViewById(R.id.selectorLinearLayout);
		mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
		mSnRelativeLayout = (RelativeLayout) findViewById(R.id.snRelativeLayout);
		mAddRelativeLayout.setOnClickListener(this);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mSearchRelativeLayout.setOnClickListener(this);
		mSearchSelectorLinearLayout.setOnClickListener(this);
		mNameRelativeLayout.setOnClickListener(this);
		mSnRelativeLayout.setOnClickListener(this);
		// BOTH lets the list be pulled from the top to reload and from the bottom to load more.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				switch (refreshView.getCurrentMode()) {
					case PULL_FROM_END:
						// No request is made once every page is loaded. For example, with 23
						// cabinets mToltal is 3, so after page 3 a pull-up only ends the refresh
						// animation.
						if(mLastPage < mToltal) {
							mLastPage ++;
							getDevicesListOnType(Integer.toString(mLastPage));
						}

						// The refresh indicator is closed on a fixed 2-second timer, independent
						// of when or whether the response arrives.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.onRefreshComplete();
							}
						}, 2000);
						break;
					case PULL_FROM_START:
						
						// Reset the page and rows before asking for page 1 again, since responses
						// append to mItems.
						mLastPage = 1;
						mItems.clear();
						getDevicesListOnType("1");
						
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
		
		mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				// The pull label follows the direction: one text for pulling up to load more,
				// another for pulling down to refresh.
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

		// Start with the list visible and an empty adapter; the first load is triggered by
		// onResume, which runs after onCreate.
		mItems.clear();
		mListViewRelativeLayout.setVisibility(View.VISIBLE);
		mEmptyLinearLayout.setVisibility(View.GONE);
		mAdapter.setItems(mItems);
		
		mName = null;
		mSn = null;
		
		// Defaults: search by store name and show all statuses, matching the selector text and
		// right-button label set below.
		mSearchType = 1;
		mMsgType = 1;
		mLastMsgType = 1;
		mSearchSelectorTextView.setText("店名");
		setRightButtonImageAndText(R.drawable.ic_screen_icon, "全部");
		
		
		try {
			// The role is looked up once from the stored user info; each branch compares it
			// case-insensitively against a UserInfoUtil constant.
			mUserArray = new JSONArray(User.get(this).getUserInfo());
			if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
				mUserType = 0;
			} else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
				mUserType = 1;// 投资人
			} else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD)) {
				// Landlord and repairman share code 2, so both get the remove control in rows.
				mUserType = 2;
			} else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
				mUserType = 2;// 维修人员
			} else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
				mUserType = 3;// 合作商
			} else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
				mUserType = 4;// 测试人员
			} else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
				mUserType = 5;// 发货人员
			} else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
				mUserType = 6;// 调度人员
				// Dispatchers cannot reach the add screen because the button is hidden.
				mAddRelativeLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// On a parse failure mUserType keeps its default 0 and the add button stays visible.
			e.printStackTrace();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from page 1 each time the activity returns to the foreground, including right
		// after onCreate and on return from the add or details screens.
		mItems.clear();
		mLastPage = 1;
		getDevicesListOnType(Integer.toString(mLastPage));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Open dialogs are dismissed so their windows are not left attached to a destroyed
		// activity.
		disDialog();
		if(mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
			mMsgTipDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.searchRelativeLayout:
				// Pressing search also closes the search-type selector.
				mSelectorLinearLayout.setVisibility(View.GONE);
				mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
				
				String searchString = mSnEditText.getText().toString().trim();
				// Name search: a non-empty term needs at least 2 characters, and an empty box
				// clears the name filter. The SN filter is cleared either way, so only one filter
				// is sent.
				if(mSearchType == 1) {
					mSn = null;
					if(searchString != null && searchString.length() != 0) {
						if(searchString.length() < 2) {
							Toast.makeText(getApplication(), "输入的店名需两个字符以上", Toast.LENGTH_SHORT).show();
							return;
						}
						mName = searchString;
					} else {
						mName = null;
					}
				} else if(mSearchType == 2){
					mName = null;
					if(searchString != null && searchString.length() != 0) {
						// SN search accepts exactly 7 characters only; for example, a 6-character
						// entry shows a toast and sends no request.
						if(searchString.length() != 7) {
							Toast.makeText(getApplication(), "输入完整的SN号", Toast.LENGTH_SHORT).show();
							return;
						}
						mSn = searchString;
					} else {
						mSn = null;
					}
				}
				// A new search always restarts at page 1 with an empty row list; the progress
				// dialog is dismissed by the response or failure callback.
				showDialog("正在搜索");
				mLastPage = 1;
				mItems.clear();
				getDevicesListOnType(Integer.toString(mLastPage));
				
				break;
			case R.id.addRelativeLayout:
				Intent intent = new Intent(this, CabinetAddActivity.class);
				// Opens CabinetAddActivity with the add-action extra set to true; onResume reloads
				// the list when the user comes back.
				intent.putExtra("com.dortevex.EXTRA_ACTION_ADD", true);
				startActivity(intent);
				break;
			case R.id.searchSelectorLinearLayout:
				// Toggles the search-type dropdown and switches the arrow image to match its
				// state.
				if(mSelectorLinearLayout.getVisibility() == View.VISIBLE) {
					mSelectorLinearLayout.setVisibility(View.GONE);
					mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
				} else {
					mSelectorLinearLayout.setVisibility(View.VISIBLE);
					mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_selector);
				}
				break;
			case R.id.nameRelativeLayout:
				// Choosing a search type only changes the mode and label; no request is sent until
				// search is pressed.
				mSearchType = 1;
				mSearchSelectorTextView.setText("店名");
				mSelectorLinearLayout.setVisibility(View.GONE);
				mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
				break;
			case R.id.snRelativeLayout:
				mSearchType = 2;
				mSearchSelectorTextView.setText("SN号");
				mSelectorLinearLayout.setVisibility(View.GONE);
				mSearchSelectorImageView.setBackgroundResource(R.drawable.ic_cabinet_search_selector_icon_normal);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The item is read through the clicked view's adapter, so the reported position is
			// resolved by the same adapter the list uses.
			JSONObject itemObject = (JSONObject) parent.getAdapter().getItem(position);
			String type = itemObject.optString("productmodel");
			Intent intent = new Intent(this, CabinetDetailsActivity.class);
			// The details screen receives the whole row as a JSON string plus its productmodel,
			// which optString returns as empty when the row lacks that field.
			intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", itemObject.toString());
			intent.putExtra("com.dortevex.EXTRA_TYPE", type);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Handles the status popup. A different choice resets paging and rows and reloads page 1 with
	 * the new filter, while choosing the current filter reloads nothing. Either way the
	 * right-button label is set and the popup is closed.
	 */
	private View.OnClickListener mSelectorClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.allRelativeLayout:
					
					if(mMsgType != 1) {
						mFaultNum = 0;
						mPrivateNum = 0;
						mMsgType = 1;
						mLastPage = 1;
						mItems.clear();
						
						getDevicesListOnType(Integer.toString(mLastPage));
					}
					
					setRightButtonImageAndText(R.drawable.ic_screen_icon, "全部");
					break;
				case R.id.onlineRelativeLayout:
					if(mMsgType != 2) {
						mFaultNum = 0;
						mPrivateNum = 0;
						mMsgType = 2;
						mLastPage = 1;
						mItems.clear();
						
						getDevicesListOnType(Integer.toString(mLastPage));
					}
					
					setRightButtonImageAndText(R.drawable.ic_screen_icon, "在线");
					break;
				case R.id.offlineRelativeLayout:
					if(mMsgType != 3) {
						mFaultNum = 0;
						mPrivateNum = 0;
						mMsgType = 3;
						mLastPage = 1;
						mItems.clear();
						
						getDevicesListOnType(Integer.toString(mLastPage));
					}
					
					setRightButtonImageAndText(R.drawable.ic_screen_icon, "离线");
					break;
				case R.id.faultRelativeLayout:
					if(mMsgType != 4) {
						// Fault and private send the same request fields; getDevicesListOnType
						// sorts both by fault count.
						mFaultNum = 1;
						mPrivateNum = 0;
						mMsgType = 4;
						mLastPage = 1;
						mItems.clear();
						
						getDevicesListOnType(Integer.toString(mLastPage));
					}
					
					setRightButtonImageAndText(R.drawable.ic_screen_icon, "故障");
					break;
				case R.id.privateRelativeLayout:
					if(mMsgType != 5) {
						mFaultNum = 0;
						mPrivateNum = 1;
						mMsgType = 5;
						mLastPage = 1;
						mItems.clear();
						
						getDevicesListOnType(Integer.toString(mLastPage));
					}
					
					setRightButtonImageAndText(R.drawable.ic_screen_icon, "私有");
					break;
				default:
					break;
			}
			if(mLastMsgType != mMsgType){
				mLastMsgType = mMsgType;
				
			}
			// mPopupWindow is null until the popup has been opened once.
			if(mPopupWindow != null){
				mPopupWindow.dismiss();
			}
		}
	};

	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		// The popup is rebuilt on every right-button press and anchored below
		// mRight2RelativeLayout, a field inherited from BaseActivity.
		showPopupWindow(mRight2RelativeLayout);
		if(mLastMsgType == 1) {
			
		}
	}
	
	private void showDialog(String msg){
		// Each call creates a new dialog and keeps only the latest in mMyProgressDialog, which is
		// the one disDialog dismisses.
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(msg);
	}
	
	/**
	 * Turns off the dialog's message runnable and sets its icon; does nothing before any dialog
	 * has been shown.
	 */
	private void setDialogImage(int res){
		if(mMyProgressDialog != null) {
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(res);
		}
	}
	
	private void setDialogMsg(String msg){
		if(mMyProgressDialog != null) {
			mMyProgressDialog.setMessage(msg);
		}
	}
	
	/**
	 * Closes the progress dialog one second later through mHandler, on the main thread.
	 */
	private void delayedDisDialog(){
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				disDialog();
			}
		}, 1000);
	}
	
	private void disDialog(){
		// Dismiss errors are caught and logged, so they never propagate into the callbacks and
		// onDestroy that call this.
		try {
			if(mMyProgressDialog != null){
				mMyProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showPopupWindow(View view) {
		View popupWindowView = getLayoutInflater().inflate(R.layout.popwindow_cabinet_online_selector, null);

		// Full-screen size lets bgRelativeLayout cover the area around the choices, so a tap there
		// closes the popup.
		mPopupWindow = new PopupWindow(popupWindowView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mPopupWindow.setFocusable(true);

		// Focusable, with a background and outside touches enabled, so the popup can also be
		// closed by touches outside it or by the back key.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		mPopupWindow.setOutsideTouchable(true);

		mPopupWindow.setTouchable(true);

		mPopupWindow.showAsDropDown(view);

		mTopView = popupWindowView.findViewById(R.id.topView);
		mAllRelativeLayout = (RelativeLayout) popupWindowView.findViewById(R.id.allRelativeLayout);
		mOnlineRelativeLayout = (RelativeLayout) popupWindowView.findViewById(R.id.onlineRelativeLayout);
		mOfflineRelativeLayout = (RelativeLayout) popupWindowView.findViewById(R.id.offlineRelativeLayout);
		mFaultRelativeLayout = (RelativeLayout) popupWindowView.findViewById(R.id.faultRelativeLayout);
		mPrivateRelativeLayout = (RelativeLayout) popupWindowView.findViewById(R.id.privateRelativeLayout);
		mPrivateRelativeLayout.setVisibility(View.VISIBLE);
		mBgRelativeLayout = (RelativeLayout) popupWindowView.findViewById(R.id.bgRelativeLayout);
		
		if(Build.VERSION.SDK_INT >= 24) {
			mTopView.setVisibility(View.VISIBLE);
		} else {
			mTopView.setVisibility(View.GONE);
		}

		// All five choices share mSelectorClickListener, which tells them apart by view id.
		mAllRelativeLayout.setOnClickListener(mSelectorClickListener);
		mOnlineRelativeLayout.setOnClickListener(mSelectorClickListener);
		mOfflineRelativeLayout.setOnClickListener(mSelectorClickListener);
		mFaultRelativeLayout.setOnClickListener(mSelectorClickListener);
		mPrivateRelativeLayout.setOnClickListener(mSelectorClickListener);
		
		mBgRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mPopupWindow != null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
			}
		});
	}
	
	/**
	 * Requests one page of 10 cabinets for currentPage, a decimal page number, with the current
	 * search and status filter, and appends the result to mItems. Callers must clear mItems and
	 * reset mLastPage themselves when starting over.
	 */
	private void getDevicesListOnType(final String currentPage){
		
		// A page 1 request starts a new list, so replies to earlier requests are dropped.
		if("1".equals(currentPage)) {
			mRequestSeq++;
		}
		// Captured so the callbacks, which run later, can tell whether a newer page-1 load has
		// started since.
		final int requestSeq = mRequestSeq;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("currentPage", Integer.valueOf(currentPage));
			// Page size 10 matches the divisor in getPageTotal.
			jsonObject.put("size", 10);
			jsonObject.put("fortest", false);
			
			if(mSn != null) {
				jsonObject.put("panelequipmentsn", mSn);
			}
			
			if(mName != null) {
				jsonObject.put("name", mName);
			}
			
			// The product id is sent only for an unfiltered list; a name or SN search goes without
			// it.
			if(mSn == null && mName == null) {
				if(MyApplication.IS_NEW_APP) {
					jsonObject.put("productid", "9775f7dd993646eaa4977537b0735e8f");
				} else {
					jsonObject.put("productid", "bb1effce377d4ef1893d7e3656eddcc6");
				}
			}
			
			// Mapping from status filter to request fields: 2 asks for online rows, 3 for offline
			// rows with the newest offline first, 4 and 5 sort by fault count descending, and 1
			// adds nothing.
			if(mMsgType == 2) {
				jsonObject.put("online", 1);
			} else if(mMsgType == 3) {
				jsonObject.put("online", 0);
				jsonObject.put("orderby", "offlineTime");
				jsonObject.put("sort", "desc");
			} else if(mMsgType == 4 || mMsgType == 5) {
				jsonObject.put("orderby", "faultnum");
				jsonObject.put("sort", "desc");
			}
			
			ServiceApi.getDevicesListOnType(User.get(this).getUserToken(), jsonObject.toString(), new okhttp3.Callback() {
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						JSONObject result = new JSONObject(response.body().string());
						// A response without "data" throws on the next line. The catch below then
						// only dismisses the dialog and shows a message.
						final JSONObject dataObject = result.optJSONObject("data");
						
						// Stored before the UI update so the next pull-up sees the new page count;
						// for example, total 23 gives 3 pages.
						mToltal = getPageTotal(dataObject.optInt("total"));
						final JSONArray jsonArray = dataObject.optJSONArray("list");
						
						// Views may only be touched from the UI thread, so the rows, adapter and
						// title update are posted there.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// A reply from a load replaced by a newer page-1 request is
								// dropped without touching the rows or the dialog.
								if(requestSeq != mRequestSeq) {
									return;
								}
								disDialog();
								
								// Rows are appended here, so each page adds to whatever mItems
								// already holds. Callers that want a fresh list clear it first.
								if(jsonArray != null && jsonArray.length() > 0) {
									for(int i = 0; i < jsonArray.length(); i++) {
										JSONObject itemObject = jsonArray.optJSONObject(i);
										mItems.add(itemObject);
									}
								}
								
								// The title shows the server's total, not the number of rows
								// loaded so far; for example, 10 loaded rows out of 23 shows 23.
								if(mItems.size() == 0) {
									setToolBarTitle("我的小魔柜(0)");
									mEmptyLinearLayout.setVisibility(View.VISIBLE);
									mListViewRelativeLayout.setVisibility(View.GONE);
								} else {
									setToolBarTitle("我的小魔柜("+dataObject.optInt("total")+")");
									mEmptyLinearLayout.setVisibility(View.GONE);
									mListViewRelativeLayout.setVisibility(View.VISIBLE);
								}
								// The adapter copies mItems, so this call is what makes the
								// appended rows visible.
								mAdapter.setItems(mItems);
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
				
				@Override
				public void onFailure(Call call, IOException e) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The failed page is loaded again by the next pull-up.
							if(requestSeq == mRequestSeq && Integer.toString(mLastPage).equals(currentPage)) {
								mLastPage--;
							}
							disDialog();
							Toast.makeText(getApplication(), "加载失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rounds total rows up to whole pages of 10. 23 gives 2 full pages plus remainder 3, so 3; 20
	 * gives exactly 2; 0 gives 0.
	 */
	private int getPageTotal(int total){
		int totalPage=total/10;
    	int m=total%10;
    	if(m>0){
    		totalPage++;
    	}
    	return totalPage;
	}
	
	/**
	 * Asks the server to remove the device with this SN from its place. On code 200 it drops the
	 * first row whose panelequipmentsn matches case-insensitively and refreshes the adapter copy;
	 * any other code shows the server message.
	 */
	private void removeFieldDevice(final String sn, String placeid){
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("panelequipmentsn", sn);
			// placeid is sent only when non-empty; rows without it pass an empty string from
			// optString, so the field is left out.
			if(placeid != null && !placeid.equalsIgnoreCase("")) {
				jsonObject.put("placeid", placeid);
			}
			ServiceApi.removeFieldDevice(User.get(this).getUserToken(), jsonObject.toString(), new okhttp3.Callback() {
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						final JSONObject result = new JSONObject(response.body().string());
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								disDialog();
								if(result.optInt("code") == 200) {
									Toast.makeText(getApplication(), "删除成功", Toast.LENGTH_SHORT).show();
									
									int removeIndex = -1;
									for(int i = 0; i < mItems.size(); i++) {
										JSONObject object = mItems.get(i);
										String mSn = object.optString("panelequipmentsn");
										if(mSn.equalsIgnoreCase(sn)) {
											removeIndex = i;
											break;
										}
									}
									
									// If the SN is not among the loaded rows, the list is left
									// unchanged but still re-copied into the adapter.
									if(removeIndex > -1) {
										mItems.remove(removeIndex);
									}
									mAdapter.setItems(mItems);
								} else {
									Toast.makeText(getApplication(), result.optString("message"), Toast.LENGTH_SHORT).show();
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
				
				@Override
				public void onFailure(Call call, IOException e) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "删除失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adapter over a snapshot of mItems. Rows bind from that snapshot by position.
	 */
	class CabinetAdapter extends BaseAdapter {

		/**
		 * Private copy filled by setItems. It holds the same JSONObject references as mItems, so
		 * changes to an object show in both.
		 */
		private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

		/**
		 * Replaces the snapshot and redraws; passing an empty list shows no rows.
		 */
		public void setItems(ArrayList<JSONObject> items) {
			this.items.clear();
			this.items.addAll(items);
			this.notifyDataSetChanged();

		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public JSONObject getItem(int position){
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change when rows before them are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Row views are inflated once and recycled; the holder stores their subviews so
			// findViewById runs only on inflation.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_cabinet_list_item, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
				holder.offlineTextView = (TextView) convertView.findViewById(R.id.offlineTextView);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.statusLeftTextView = (TextView) convertView.findViewById(R.id.statusLeftTextView);
				holder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
				holder.statusRightTextView = (TextView) convertView.findViewById(R.id.statusRightTextView);
				holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
				holder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
				holder.phoneTextView = (TextView) convertView.findViewById(R.id.phoneTextView);
				
				holder.normalTextView = (TextView) convertView.findViewById(R.id.normalTextView);
				holder.emptyTextView = (TextView) convertView.findViewById(R.id.emptyTextView);
				holder.privateTextView = (TextView) convertView.findViewById(R.id.privateTextView);
				holder.faultTextView = (TextView) convertView.findViewById(R.id.faultTextView);
				
				holder.navRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.navRelativeLayout);
				holder.editRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.editRelativeLayout);
				holder.emptyRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.emptyRelativeLayout);
				holder.privateRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.privateRelativeLayout);
				holder.faultRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.faultRelativeLayout);
				holder.xmjBgRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.xmjBgRelativeLayout);
				holder.emptyBgRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.emptyBgRelativeLayout);
				holder.privateBgRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.privateBgRelativeLayout);
				holder.faultBgRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.faultBgRelativeLayout);
				
				holder.phoneLinearLayout = (LinearLayout) convertView.findViewById(R.id.phoneLinearLayout);
				holder.editView = convertView.findViewById(R.id.editView);
				holder.phoneView = convertView.findViewById(R.id.phoneView);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Visibility is set on every bind because a recycled row keeps whatever visibility it
			// had before.
			if(mUserType == 2) {
				holder.editView.setVisibility(View.VISIBLE);
				holder.editRelativeLayout.setVisibility(View.VISIBLE);
			}  else {
				holder.editView.setVisibility(View.GONE);
				holder.editRelativeLayout.setVisibility(View.GONE);
			} 
			
			try {
				// The row is read from the adapter's items by position, and nothing is bound while
				// they are empty.
				if(items.size() > 0) {
					JSONObject object = items.get(position);
					String name = object.optString("name");
					holder.nameTextView.setText(name);
					String sn = object.optString("panelequipmentsn");
					holder.snTextView.setText(sn);
					String address = object.optString("address");
					holder.addressTextView.setText(address);
					
					// 隐藏电话号码
					holder.phoneLinearLayout.setVisibility(View.GONE);
					// The icon chosen here is replaced further down by the online-based icon.
					String productType = object.optString("productmodel");
					if(productType.equalsIgnoreCase("mgs4g")) {
						holder.iconImageView.setBackgroundResource(R.drawable.ic_cabinet_icon);
					} else {
						holder.iconImageView.setBackgroundResource(R.drawable.ic_new_cabinet_icon);
					}
					
					// The normal count is everything that is neither faulty nor empty: allnum 20,
					// faultnum 2 and emptynum 5 give "13个". Missing fields read as 0.
					int errorNum = object.optInt("faultnum");
					int allNum = object.optInt("allnum");
					int emptyNum = object.optInt("emptynum");
					holder.normalTextView.setText(allNum - errorNum - 0 - emptyNum + "个");
					holder.emptyTextView.setText(emptyNum + "个");
					holder.faultTextView.setText(errorNum + "个");
					
					// The private count is always shown as 0 and its block hidden; the no-fault
					// branch below switches that block to INVISIBLE instead.
					holder.privateTextView.setText(0+"个");
					holder.privateRelativeLayout.setVisibility(View.GONE);
					
					// With no faults, the fault block is hidden but keeps its space, and the empty
					// block is removed. With faults, the fault block shows and the empty block is
					// hidden but keeps its space.
					if(errorNum<=0){
						holder.privateRelativeLayout.setVisibility(View.INVISIBLE);
						holder.faultRelativeLayout.setVisibility(View.INVISIBLE);
						holder.emptyRelativeLayout.setVisibility(View.GONE);
					}else{
						holder.faultRelativeLayout.setVisibility(View.VISIBLE);
						holder.emptyRelativeLayout.setVisibility(View.INVISIBLE);
					}
					holder.timeTextView.setText("00:00-23:59");
					
					boolean isOnline = false;
					if(object.optInt("online") == 1) {
						isOnline = true;
					}
					
					// The new app always uses one icon; otherwise online and offline rows get
					// different icons.
					holder.iconImageView.setBackgroundResource(MyApplication.IS_NEW_APP ? R.drawable.ic_new_cabinet_icon : (isOnline ? R.drawable.ic_cabinet_icon : R.drawable.ic_cabinet_off_icon));
					
					// The status texts, the offline note and the four background blocks all switch
					// between an online and an offline look from the same flag.
					holder.statusLeftTextView.setTextColor(isOnline ? 0xFF2EA83E : 0xFFABABAB);
					holder.statusRightTextView.setTextColor(isOnline ? 0xFF2EA83E : 0xFFABABAB);
					holder.statusTextView.setTextColor(isOnline ? 0xFF2EA83E : 0xFFABABAB);
					holder.statusTextView.setText(isOnline ? "在线" : "离线");
					holder.offlineTextView.setVisibility(isOnline ? View.GONE : View.VISIBLE);
					
					if(!isOnline){
						// lastofflinetime is formatted as epoch milliseconds and compared with now
						// by TimeUtil; a missing value reads as 0.
						long offTime=object.optLong("lastofflinetime");
						String startTime=mFormat.format(offTime);
						String endTime=mFormat.format(System.currentTimeMillis());
						long timeout=TimeUtil.getTimeOut(startTime, endTime);
						String timeText=TimeUtil.getLeaseTimeText((int)timeout);
						holder.offlineTextView.setText("(离线"+timeText+")");
					}
					
					holder.xmjBgRelativeLayout.setBackgroundResource(isOnline ? R.drawable.shape_cabinet_list_normal_bg : R.drawable.shape_cabinet_list_offline_bg);
					holder.emptyBgRelativeLayout.setBackgroundResource(isOnline ? R.drawable.shape_cabinet_list_normal_bg : R.drawable.shape_cabinet_list_offline_bg);
					holder.privateBgRelativeLayout.setBackgroundResource(isOnline ? R.drawable.shape_cabinet_list_normal_bg : R.drawable.shape_cabinet_list_offline_bg);
					holder.faultBgRelativeLayout.setBackgroundResource(isOnline ? R.drawable.shape_cabinet_list_normal_bg : R.drawable.shape_cabinet_list_offline_bg);
					
					// The row object is stored as the tag, so the shared nav and edit listeners
					// know which cabinet was tapped without capturing the position.
					holder.navRelativeLayout.setTag(object);
					holder.navRelativeLayout.setOnClickListener(mNavClickListener);
					
					holder.editRelativeLayout.setTag(object);
					holder.editRelativeLayout.setOnClickListener(mEditClickListener);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
		
	}
	
	/**
	 * Builds the confirmation text from the tagged row's SN and name and opens the remove dialog;
	 * placeid is empty when the row has none.
	 */
	private View.OnClickListener mEditClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				JSONObject jsonObject = (JSONObject) v.getTag();
				String sn = jsonObject.optString("panelequipmentsn");
				String name = jsonObject.optString("name");
				String placeid = jsonObject.optString("placeid");
				String msg = "是否将小魔柜" + sn + "从“"+name+"”移除";
				showRemoveCabinetDialog(msg, sn, placeid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Marks the tagged row as a cabinet for the map and opens its location together with the
	 * current coordinates held statically in InvestorNewMainActivity. The markType key is written
	 * into the row object itself, which mItems and the adapter share.
	 */
	private View.OnClickListener mNavClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				JSONObject jsonObject = (JSONObject) v.getTag();
				jsonObject.put("markType", "cabinet");
				MainUitl.showLocation(CabinetListActivity.this, jsonObject, InvestorNewMainActivity.mCurrentLatitude, InvestorNewMainActivity.mCurrentLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Confirm closes the dialog, shows a progress dialog and sends the removal; cancel only closes
	 * it. The dialog is kept in mMsgTipDialog so onDestroy can dismiss it.
	 */
	private void showRemoveCabinetDialog(String msg, final String sn, final String placeid) {
		mMsgTipDialog = new MsgTipDialog(this, msg, "删除提示", true, new MsgTipDialog.DialogClickListener() {
			
			@Override
			public void onRightBtnClick(Dialog dialog, String msg) {
				dialog.dismiss();
				showDialog("正在删除");
				removeFieldDevice(sn, placeid);
			}
			
			@Override
			public void onLeftBtnClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		mMsgTipDialog.show();
	}
	
	/**
	 * Holds one row's subviews; it is stored as the row view's tag and reused when the row is
	 * recycled.
	 */
	class ViewHolder {
		// 图标
		ImageView iconImageView;
		//离线
		TextView offlineTextView;
		// 名称
		TextView nameTextView;
		/**
		 * Three status texts recolored together by online state; only the middle one gets the
		 * online or offline text.
		 */
		TextView statusLeftTextView;
		TextView statusTextView;
		TextView statusRightTextView;
		// SN号
		TextView snTextView;
		// 状态时间
		TextView timeTextView;
		// 地址
		TextView addressTextView;
		// 联系人电话
		TextView phoneTextView;
		
		/**
		 * Count texts filled from allnum, emptynum and faultnum; private always shows 0.
		 */
		TextView normalTextView;
		TextView emptyTextView;
		TextView privateTextView;
		TextView faultTextView;
		
		/**
		 * nav and edit carry the row JSON as their tag; the Bg layouts switch between the normal
		 * and offline backgrounds.
		 */
		RelativeLayout navRelativeLayout;
		RelativeLayout editRelativeLayout;
		RelativeLayout emptyRelativeLayout;
		RelativeLayout privateRelativeLayout;
		RelativeLayout faultRelativeLayout;
		RelativeLayout xmjBgRelativeLayout;
		RelativeLayout emptyBgRelativeLayout;
		RelativeLayout privateBgRelativeLayout;
		RelativeLayout faultBgRelativeLayout;
		LinearLayout phoneLinearLayout;
		
		View editView;
		View phoneView;
	}
}
