/*
 * Lets a user create a shipment for an existing order. The order arrives as a JSON string extra,
 * its product type and total count are shown, and the entered quantity is posted to the server. A
 * progress dialog covers the request; the network callback dismisses it on the main thread and
 * either closes the activity on code 200 or shows the server's message.
 */
package com.dortevex.xmj.factoryout;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * @说明 添加新的出货订单
 */
public class FactoryNewOutOrderAddActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText mNumEditText;
	private TextView mTypeTextView;
	private TextView mAllTextView;
	private Button mAddButton;
	
	private JSONObject mOrderJson;
	private String mOrderId;
	
	private Handler mHandler = new Handler();
	private MyProgressDialog mMyProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolBarTitle("添加出货单");
		setContentView(R.layout.activity_factory_new_out_order_add);
		
		mNumEditText = (EditText)findViewById(R.id.numEditText);
		mTypeTextView = (TextView)findViewById(R.id.typeTextView);
		mAllTextView = (TextView)findViewById(R.id.allTextView);
		mAddButton = (Button)findViewById(R.id.addButton);
		
		mAddButton.setOnClickListener(this);
		
		try {
			// Any failure here, such as a missing extra or bad JSON, is only printed, leaving the
			// labels unset and mOrderId null.
			mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
			
			String productType = mOrderJson.optString("articleproducttype");
			// optString gives an empty string for a missing key, so any type other than
			// phoneholder, in any letter case, shows the second label.
			mTypeTextView.setText(productType.equalsIgnoreCase("phoneholder") ? "小魔夹" : "雨伞");
			mAllTextView.setText("X" + mOrderJson.optString("articlenum"));
			mOrderId = mOrderJson.optString("orderid");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity's window if the user leaves
		// mid-request.
		disDialog();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addButton) {
			
			String num = mNumEditText.getText().toString();
			if (TextUtils.isEmpty(num)) {
				Toast.makeText(getApplication(), "请先输入出货数量", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Text that is not an int, such as "2.5" or anything above 2147483647, counts as 0.
			// Only values of 1 or more get past this check.
			int quantity;
			try {
				quantity = Integer.valueOf(num);
			} catch (NumberFormatException e) {
				quantity = 0;
			}
			if (quantity < 1) {
				Toast.makeText(getApplication(), "数量必须整数并且1个起", Toast.LENGTH_SHORT).show();
				return;
			}
			
			showDialog("正在创建");
			// The raw text is sent, not the parsed number, so an entry like 007 passes the check
			// and goes out as 007.
			addOutOrder(num);
		}
	}
	
	private void showDialog(String msg) {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(msg);
	}
	
	private void setDialogMsg(String msg) {
		if (mMyProgressDialog != null) {
			mMyProgressDialog.setMessage(msg);
		}
	}
	
	private void setDialogImage(int res) {
		if (mMyProgressDialog != null) {
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(res);
		}
	}
	
	private void delayedDisDialog() {
		// mHandler was created on the activity's thread, so the dismissal runs there about 1000 ms
		// later.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		}, 1000);
	}
	
	private void disDialog() {
		try {
			if (mMyProgressDialog != null) {
				mMyProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addOutOrder(String num) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("orderid", mOrderId);
		map.put("shipperuserid", User.get(this).getUserId());
		map.put("quantity", num);
		map.put("token", User.get(this).getUserToken());
		
		ServiceApi.addOutOrder(map, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				// UI work is posted through runOnUiThread so it runs on the main thread whichever
				// thread the callback arrives on.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// The body is read once and parsed before posting; a body that is not a JSON
					// object lands in the catch below.
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							disDialog();
							// optInt gives 0 when code is missing, which counts as failure.
							if (json.optInt("code") == 200) {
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
							Toast.makeText(getApplication(), "解析异常", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
}
