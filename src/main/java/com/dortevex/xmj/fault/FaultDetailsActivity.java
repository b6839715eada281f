/*
 * Shows one fault report passed in as a JSON string extra and fills text views from it, then
 * fetches the report's pictures from the server into up to three image views. The logged-in user's
 * type decides whether the status row is shown and which title is used. When the status is below
 * 2, the toolbar's right button offers a revoke: a confirm dialog, a progress dialog, a server
 * call, then a toast, and on success the activity closes. Network callbacks run off the main
 * thread and hand all view work to runOnUiThread.
 */
package com.dortevex.xmj.fault;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lint suppression covers the SimpleDateFormat built without an explicit locale below, so the
 * device's default locale is used.
 */
@SuppressLint("SimpleDateFormat")
public class FaultDetailsActivity extends BaseActivity implements OnClickListener{

	private TextView mSnTextView, mMacTextView, mApplyNameTextView, mApplyTimeTextView;
	private TextView mApplyCityTextView, mStatusTextView, mReasonTextView;
	private ImageView mPic1ImageView, mPic2ImageView, mPic3ImageView;
	private JSONObject mJson;
	private MyProgressDialog mMyProgressDialog;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * These stay null until the detail request supplies a picture URL; onClick relies on that to
	 * ignore taps on pictures that never loaded.
	 */
	private String mImageUrl1, mImageUrl2, mImageUrl3;
	
	private JSONArray mUserArray;
	private boolean mIsRepair;//false = check, true = repair
	
	private RelativeLayout mStatusRelativeLayout;
	
	/**
	 * One shared formatter; it is used only from UI-thread code in this class.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.fault_details_title);
		setContentView(R.layout.activity_fault_details);
		
		mSnTextView = (TextView) findViewById(R.id.snTextView);
		mMacTextView = (TextView) findViewById(R.id.macTextView);
		mApplyNameTextView = (TextView) findViewById(R.id.applyNameTextView);
		mApplyTimeTextView = (TextView) findViewById(R.id.applyTimeTextView);
		mApplyCityTextView = (TextView) findViewById(R.id.applyCityTextView);
		mStatusTextView = (TextView) findViewById(R.id.statusTextView);
		mReasonTextView = (TextView) findViewById(R.id.reasonTextView);
		mPic1ImageView = (ImageView) findViewById(R.id.pic1ImageView);
		mPic2ImageView = (ImageView) findViewById(R.id.pic2ImageView);
		mPic3ImageView = (ImageView) findViewById(R.id.pic3ImageView);
		
		mStatusRelativeLayout = (RelativeLayout) findViewById(R.id.statusRelativeLayout);
		
		mPic1ImageView.setOnClickListener(this);
		mPic2ImageView.setOnClickListener(this);
		mPic3ImageView.setOnClickListener(this);
		
		String faultId = "";
		try {
			// If the extra is absent or is not a JSON object, the catch below skips every field,
			// and mJson stays null.
			mJson= new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
			mMacTextView.setText(mJson.optString("phoneholdermac").toUpperCase());
			mApplyNameTextView.setText(mJson.optString("contactname"));
			// Formatting a Long treats it as epoch milliseconds in the device time zone; a missing
			// value gives 0, the epoch start.
			mApplyTimeTextView.setText(mFormat.format(mJson.optLong("declaretime")));
			mReasonTextView.setText(mJson.optString("description"));
			faultId = mJson.optString("faultid");
			
			// A status that is not a number throws here, so the revoke label, the picture request,
			// the status text and the SN are all skipped.
			int status = Integer.valueOf(mJson.optString("status"));
			boolean isRevoke = status < 2;
			if(isRevoke) {//self can revoke
				setRightButtonText(getString(R.string.fault_history_revoke) );
			}
			
			//call net, get fault image
			getFaultDetails(faultId);
			
			// Statuses 1 to 11 each map to a fixed label; any other value leaves the status view's
			// text unchanged.
			switch (status) {
			case 1:
				mStatusTextView.setText("已申报");
				break;
			case 2:
				mStatusTextView.setText("已取消");
				break;
			case 3:
				mStatusTextView.setText("已核实");
				break;
			case 4:
				mStatusTextView.setText("已确认");
				break;
			case 5:
				mStatusTextView.setText("现场维修中");
				break;
			case 6:
				mStatusTextView.setText("返厂中");
				break;
			case 7:
				mStatusTextView.setText("工厂维修中");
				break;
			case 8:
				mStatusTextView.setText("返回现场中");
				break;
			case 9:
				mStatusTextView.setText("开始投放中");
				break;
			case 10:
				mStatusTextView.setText("已投放");
				break;
			case 11:
				mStatusTextView.setText("已完结");
				break;

			default:
				break;
			}

			mSnTextView.setText(mJson.optString("phoneholdersn"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Each branch asks UserInfoUtil for the type again; a type matching no branch leaves
			// the status row as the layout defines it and mIsRepair false.
			mUserArray = new JSONArray(User.get(this).getUserInfo());
			if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
				mStatusRelativeLayout.setVisibility(View.GONE);
				mIsRepair = false;
			} else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
				mStatusRelativeLayout.setVisibility(View.GONE);
				mIsRepair = false;
			} else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD)
					|| UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
				// Landlords and repairmen are the only types that see the status row and get the
				// alternate title.
				mStatusRelativeLayout.setVisibility(View.VISIBLE);
				setToolBarTitle(R.string.fault_details_title_1);
				mIsRepair = true;
			} else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
				mStatusRelativeLayout.setVisibility(View.GONE);
				mIsRepair = false;
			} else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
				mStatusRelativeLayout.setVisibility(View.GONE);
				mIsRepair = false;
			} else if(UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
				mStatusRelativeLayout.setVisibility(View.GONE);
				mIsRepair = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// The tapped picture's URL goes to the enlarge screen under one shared extra key; a tap is
		// dropped unless that picture's URL was set.
		Intent intent = new Intent(this, FaultImageEnlargeActivity.class);
		boolean isOk = false;
		switch (view.getId()) {
		case R.id.pic1ImageView:
			if(null != mImageUrl1) {
				isOk = true;
				intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl1);
			}
			break;
		case R.id.pic2ImageView:
			if(null != mImageUrl2) {
				isOk = true;
				intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl2);
			}
			break;
		case R.id.pic3ImageView:
			if(null != mImageUrl3) {
				isOk = true;
				intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl3);
			}
			break;

		default:
			break;
		}
		if(isOk) {
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any progress dialog still showing, so it does not outlive the activity's
		// window.
		disDialog();
	}
	
	@Override
	protected void onRightButtonClick(View view) {
		super.onRightButtonClick(view);
		// The status is read again from mJson, so the button does nothing for status 2 or above,
		// even though it is only labeled when revoking is allowed.
		int status = Integer.valueOf(mJson.optString("status"));
		boolean isRevoke = status < 2;
		// Final so the dialog's anonymous listener can capture it.
		final String faultId = mJson.optString("faultid");
		if(isRevoke) {
			new AlertDialog.Builder(FaultDetailsActivity.this)
			.setTitle(R.string.fault_history_revoke_dialog_tip)
			.setMessage(R.string.fault_history_revoke_dialog_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(getString(R.string.fault_history_revoke_tip));
					revokeFault(faultId);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		}
	}
	
	private void showDialog(String msg){
		// The field is replaced without dismissing an earlier dialog; disDialog only reaches the
		// newest one.
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(msg);
	}
	
	private void setDialogMsg(String msg){
		if(null != mMyProgressDialog){
			mMyProgressDialog.setMessage(msg);
		}
	}
	
	private void setDialogImage(int res){
		if(null != mMyProgressDialog){
			// Stops the dialog's running message before it shows a result icon; this does nothing
			// when no dialog has been shown.
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(res);
		}
	}
	
	private void delayedDisDialog(){
		// Dismisses the dialog one second (1000 ms) later on the main thread, leaving time for a
		// result icon or message to be seen.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		}, 1000);
	}
	
	private void disDialog(){
		try {
			// Dismissal is wrapped in a try block because it can throw if the window is already
			// gone.
			if(null != mMyProgressDialog) {
				mMyProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Storing the URL first is what enables the matching onClick branch.
	 */
	private void loadImage1(String url) {
		mImageUrl1 = url;
		ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl1, mPic1ImageView);
	}
	
	private void loadImage2(String url) {
		mImageUrl2 = url;
		ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl2, mPic2ImageView);
	}

	private void loadImage3(String url) {
		mImageUrl3 = url;
		ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl3, mPic3ImageView);
	}

	private void getFaultDetails(String faultId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("faultid", faultId);
		params.put("token", User.get(this).getUserToken());
		// OkHttp calls back on a worker thread, so the JSON is parsed there and only the view
		// updates run on the UI thread.
		ServiceApi.getOrderFaultDetails(params, new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					// If "record" is missing, optJSONObject returns null and the next call throws;
					// the catch then leaves all pictures hidden.
					final JSONArray array = json.optJSONObject("record").optJSONArray("transferfaultpics");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each entry goes to a slot by its picnum. For example, [{picnum:3,
							// picurl:u}] shows only the third view and sets mImageUrl3 to u. Other
							// numbers are ignored, and a repeated number keeps the last URL.
							if(null != array && array.length() > 0) {
								for(int i = 0; i < array.length(); i++) {
									JSONObject pic = array.optJSONObject(i);
									int picNum = pic.optInt("picnum");
									if(picNum == 1) {
										mPic1ImageView.setVisibility(View.VISIBLE);
										loadImage1(pic.optString("picurl"));
									}
									if(picNum == 2) {
										mPic2ImageView.setVisibility(View.VISIBLE);
										loadImage2(pic.optString("picurl"));
									}
									if(picNum == 3) {
										mPic3ImageView.setVisibility(View.VISIBLE);
										loadImage3(pic.optString("picurl"));
									}
								}
							}
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
			}
		});
	}
	
	private void revokeFault(String faultId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("faultid", faultId);
		params.put("token", User.get(this).getUserToken());
		ServiceApi.revokeOrderFault(params, new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// Parsed off the main thread. A body that is not JSON goes to the catch, which
					// still dismisses the dialog and shows the parse-error toast.
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							// Only code 200 counts as success: a toast, then the activity closes.
							// Any other code shows the server's "message" text and keeps the
							// screen open.
							if(json.optInt("code") == 200) {
								Toast.makeText(getApplication(), R.string.fault_history_revoke_success, Toast.LENGTH_SHORT).show();
								FaultDetailsActivity.this.finish();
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
							Toast.makeText(getApplication(), R.string.fault_history_revoke_analysis, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			@Override
			public void onFailure(Call call, IOException e) {
				// On a network failure the dialog is dismissed and a network-error toast shows;
				// the fault stays unrevoked, and the user can tap the button again.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.fault_history_revoke_network, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
