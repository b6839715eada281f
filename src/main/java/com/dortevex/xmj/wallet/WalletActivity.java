/*
 * Runs the wallet screen: it shows a total balance and two per-category balances fetched from the
 * server on every resume, opens the recharge, withdrawal and detail screens, and shows and changes
 * the user's guarantee (pay) type. Server calls go through ServiceApi with OkHttp callbacks, which
 * parse the response off the main thread and apply it to views through runOnUiThread. The two
 * category balances are kept as string fields so the total can be recomputed after each refresh.
 * Changing the type shows a progress dialog, posts the choice, and on success stores it in User
 * and refreshes the label.
 */
package com.dortevex.xmj.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.OrderUtil;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.SwitchPayTypeDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the buttons, the details row and both pay-type views,
 * routing each by view id in onClick.
 */
public class WalletActivity extends BaseActivity implements View.OnClickListener{

	private Button mRechargeButton;
	private Button mCashWithdrawalButton;
	private RelativeLayout mDetailsRelativeLayout;
	private TextView mBalanceTextView;
    private TextView mXmjBalanceTextView;
    private String mWalletId;
    private TextView mUmbrellaBalanceTextView;
	private MyProgressDialog mMyProgressDialog;

	private RelativeLayout mPayTypeLinearLayout;
	private TextView mPayTypeTextView;
	/**
	 * Labels indexed directly by the pay type stored in User, so the array order must match the 0,
	 * 1, 2 type codes.
	 */
	private String[] mPayTypeList;
	private SwitchPayTypeDialog mSwitchPayTypeDialog;
    /**
     * Start at "0.0" so the total can still be parsed when no record matches; they are not reset
     * between refreshes, so a value from an earlier response stays if a later one has no matching
     * record.
     */
    private String mXMJBalance = "0.0";
    private String mUmbrellaBalance = "0.0";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolBarTitle(R.string.wallet_title);
		setContentView(R.layout.activity_wallet);
		// Must be loaded before setPayTypeText runs at the end of onCreate, which indexes into it.
		mPayTypeList = getResources().getStringArray(R.array.pay_type_list);
		mBalanceTextView = (TextView) findViewById(R.id.balanceTextView);
		mXmjBalanceTextView = (TextView) findViewById(R.id.xmjBalanceTextView);
		mUmbrellaBalanceTextView = (TextView) findViewById(R.id.umbrellaBalanceTextView);
		mDetailsRelativeLayout = (RelativeLayout) findViewById(R.id.detailsRelativeLayout);
		mRechargeButton = (Button) findViewById(R.id.rechargeButton);
		mCashWithdrawalButton = (Button) findViewById(R.id.cashWithdrawalButton);
		mPayTypeLinearLayout = (RelativeLayout)findViewById(R.id.payTypeLinearLayout);
		mPayTypeTextView = (TextView)findViewById(R.id.payTypeTextView);
		
		mRechargeButton.setOnClickListener(this);
		mCashWithdrawalButton.setOnClickListener(this);
		mDetailsRelativeLayout.setOnClickListener(this);
		mPayTypeLinearLayout.setOnClickListener(this);
		mPayTypeTextView.setOnClickListener(this);
        // The label is set here from the stored type and changed again only after a successful
        // update in upDataPayType.
        setPayTypeText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume means returning from the recharge or withdrawal screen shows
		// fresh balances.
		getNewWalletInfo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A selector still showing would otherwise outlive the activity's window.
		if (mSwitchPayTypeDialog != null&&mSwitchPayTypeDialog.isShowing()) {
			mSwitchPayTypeDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rechargeButton:

			startActivity(new Intent(this, RechargeActivity.class));

			break;
		case R.id.cashWithdrawalButton:

			startActivity(new Intent(this, CashWithdrawalActivity.class));

			break;
		case R.id.detailsRelativeLayout:
			startActivity(new Intent(this, DetailsActivity.class));
			break;
		// The whole row and its text both open the same selector.
		case R.id.payTypeLinearLayout:
		case R.id.payTypeTextView:
			showPayTypeSelector();
			break;
		default:
			break;
		}

	}


	private void setPayTypeText(){
		int payType = User.get(this).getPayType();
		// Precondition: the stored type must be a valid index into mPayTypeList, or this throws.
		String payTypeText = mPayTypeList[payType];
		mPayTypeTextView.setText(payTypeText);
	}
	private void showPayTypeSelector(){
		int payType = User.get(this).getPayType();
		// At most one flag is true: type 1 gives false, true, false; a type outside 0 to 2 leaves
		// all three false.
		boolean currentPaySelectStatus = payType==0?true:false;
		boolean currentZhimaSelectStatus = payType==1?true:false;
		boolean currentJifenSelectStatus = payType==2?true:false;
		mSwitchPayTypeDialog = new SwitchPayTypeDialog(this,currentPaySelectStatus,currentZhimaSelectStatus,currentJifenSelectStatus,new SwitchPayTypeDialog.DialogClickListener() {
			@Override
			public void onLeftBtnClick(Dialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void onOkListener(Dialog dialog,int type) {
				// The selector closes before the progress dialog opens; every callback path in
				// upDataPayType closes that progress dialog again.
				dialog.dismiss();
				showDialog("更换担保类型");
				upDataPayType(type);
			}
		});
		mSwitchPayTypeDialog.show();
	}



	private void showDialog(String msg){
		// Only the newest dialog is referenced, so disDialog can dismiss just that one.
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(msg);
	}

	private void setDialogImage(int icon){
		if(mMyProgressDialog != null){
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(icon);
		}
	}


	private Handler mHandler = new Handler();
	private void delayedDisDialog(){
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		},1000);
	}

	private void disDialog(){
		// Exceptions thrown while dismissing are caught and logged instead of propagating to the
		// caller.
		try{
			if(mMyProgressDialog !=null)
				mMyProgressDialog.dismiss();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void getWalletInfo(){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userid",User.get(this).getUserId());
		params.put("token",User.get(this).getUserToken());

		ServiceApi.getWalletInfo(params,new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try{
					JSONObject json = new JSONObject(response.body().string());
					if (json.optInt("code") == 200) {
						JSONObject js = json.optJSONObject("record");
						final String blanace = js.optString("balance");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(User.get(WalletActivity.this).isTestProfit()){
									if(User.get(WalletActivity.this).getTestProfitType()==0)
										mBalanceTextView.setText("14279.5");
									else
										mBalanceTextView.setText("16823.5");
								}else
									mBalanceTextView.setText(blanace);
							}
						});
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	//显示钱包余额
    private void getNewWalletInfo(){
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userid",User.get(this).getUserId());
			// The token goes as its own argument while the body is a JSON object holding only the
			// user id.
			ServiceApi.getNewWalletInfo(User.get(this).getUserToken(),jsonObject.toString(), new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						JSONObject json = new JSONObject(response.body().string());
						// The records array is read before the code is checked and is used only
						// when the code is 200.
						final JSONArray array = json.optJSONArray("records");
						if (json.optInt("code") == 200) {
							// OkHttp calls back on a worker thread, so all view and field updates
							// are posted to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									for(int i = 0;i<array.length();i++)
									{
										JSONObject jsonObject = array.optJSONObject(i);

										// Test users only count records with fortest true and
										// other users only those with fortest false; then, with
										// IS_NEW_APP set, model M4S2 feeds the xmj balance and
										// UM01 the umbrella balance, otherwise only M4S feeds the
										// xmj balance. Model codes match case-insensitively, so a
										// non-test user on the new app with record model "m4s2",
										// fortest false and amount "8.5" sets mXMJBalance to
										// "8.5".
										if(User.get(WalletActivity.this).isUserTest()) {
											if(jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2") ){
												if(jsonObject.optBoolean("fortest")&&MyApplication.IS_NEW_APP){
													mXMJBalance = jsonObject.optString("amount");
													mXmjBalanceTextView.setText(jsonObject.optString("amount"));
												}
											}else if(jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")){
												if(jsonObject.optBoolean("fortest")&&MyApplication.IS_NEW_APP){
													mUmbrellaBalance = jsonObject.optString("amount");
													mUmbrellaBalanceTextView.setText(jsonObject.optString("amount"));
												}
											}else if(jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S") ){
												if(jsonObject.optBoolean("fortest")&&!MyApplication.IS_NEW_APP){
													mXMJBalance = jsonObject.optString("amount");
													mXmjBalanceTextView.setText(jsonObject.optString("amount"));
												}
											}
										}else{
											if(jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2") ){
												if(!jsonObject.optBoolean("fortest")&&MyApplication.IS_NEW_APP){
													mXMJBalance = jsonObject.optString("amount");
													mXmjBalanceTextView.setText(jsonObject.optString("amount"));;
												}
											}else if(jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")  ){
												if(!jsonObject.optBoolean("fortest")&&MyApplication.IS_NEW_APP){
													mUmbrellaBalance = jsonObject.optString("amount");
													mUmbrellaBalanceTextView.setText(jsonObject.optString("amount"));;
												}
											}else if(jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S") ){
												if(!jsonObject.optBoolean("fortest")&&!MyApplication.IS_NEW_APP){
													mXMJBalance = jsonObject.optString("amount");
													mXmjBalanceTextView.setText(jsonObject.optString("amount"));
												}
											}
										}
									}
									try {
										// Both strings are parsed and passed to OrderUtil.add, and
										// its result is shown as the total; an amount of "", which
										// optString returns for a missing key, throws
										// NumberFormatException and leaves the total label
										// unchanged.
										mBalanceTextView.setText(Double.toString(OrderUtil.add(Double.valueOf(mXMJBalance).doubleValue(),Double.valueOf(mUmbrellaBalance).doubleValue())));
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	private void upDataPayType(final int type) {
		Map<String, String> params = new HashMap<>();
		params.put("userid", User.get(this).getUserId());
		params.put("token", User.get(this).getUserToken());
		// Selector index maps to the server value: 0 to BALANCE, 1 to ZHIMA, 2 to PAYSCORE; any
		// other index sends no guaranteetype.
		if(type==0){
			params.put("guaranteetype", "BALANCE");//余额
		}else if(type==1){
			params.put("guaranteetype", "ZHIMA");//芝麻
		}else if(type==2){
			params.put("guaranteetype","PAYSCORE");//积分
		}
		ServiceApi.upDataPayType(params, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// On network failure the progress dialog is closed and a toast asks the user to
				// check the network.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(WalletActivity.this.getApplication(),"设置失败，请检查网络是否正常",Toast.LENGTH_SHORT).show();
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
							// Only code 200 stores the new type locally and refreshes the label;
							// any other code shows the server's message and keeps the old type.
							if (json.optInt("code") == 200) {
								User.get(WalletActivity.this).setPayType(type);
								setPayTypeText();
								Toast.makeText(WalletActivity.this.getApplication(), "设置成功", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(WalletActivity.this.getApplication(),json.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}catch (Exception e){
					// If the body cannot be read or parsed, the progress dialog is still closed
					// and a retry toast is shown, so this path does not leave the dialog on
					// screen.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(WalletActivity.this.getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
}
