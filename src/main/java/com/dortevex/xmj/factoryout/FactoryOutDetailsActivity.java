/*
 * Shows one investor order fetched from the server and lets staff bind scanned items and packing
 * boxes to it, unbind a box, and mark the order as shipped out. onCreate reads the order id from a
 * JSON intent extra and calls getInvestorOrderDetails, whose successful reply is stored in
 * mOrderJson and rendered by initView. Scan results arrive in onActivityResult and fill mSn or
 * mBoxId, which the add buttons then send to the server. Each successful assign or cancel reloads
 * the details, which also clears the scanned values. mIsCancelBox decides whether a box scan fills
 * the field or opens the cancel confirmation.
 */
package com.dortevex.xmj.factoryout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The progress dialog opened before each request is closed by that request's callbacks on the UI
 * thread, on success, server error, parse error and network failure alike.
 */
public class FactoryOutDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Two distinct request codes, so onActivityResult can tell an item scan from a box scan even
	 * though both launch the same scanner activity.
	 */
	private static final int REQUEST_XMJ_CODE = 0x370;
	private static final int REQUEST_BOX_CODE = 0x3DE;

	private TextView mNumTextView;
	private TextView mHasTextView;
	private TextView mOrderIdTextView;
	private TextView mExpressTextView;
	private TextView mExpressIdTextView;
	private TextView mStartTimeTextView;
	private TextView mStatusTextView;
	private TextView mNameTextView;

	private TextView mXmjSnTextView;
	private TextView mBoxSnTextView;

	private RelativeLayout mXmjRelativeLayout;
	private RelativeLayout mBoxRelativeLayout;
	private RelativeLayout mXmjScanRelativeLayout;

	private RelativeLayout mBoxScanRelativeLayout;
	private LinearLayout mAddRelativeLayout;

	private Button mAddXmjButton;
	private Button mAddBoxButton;
	private Button mOutBoxButton;

	/**
	 * Read once in onCreate and sent as "investorderid" with every request this screen makes.
	 */
	private String mInvestorderid;
	/**
	 * Holds the "record" object of the last details reply whose code was 200; initView reads every
	 * displayed value from it.
	 */
	private JSONObject mOrderJson;

	/**
	 * Null means no item has been scanned since the last reset; the add-item button refuses to
	 * send while it is null.
	 */
	private String mSn;
	/**
	 * Null means no box has been scanned; the add-box button checks this before calling
	 * partInvestorBOX.
	 */
	private String mBoxId;

	/**
	 * Assigned count from "assignphoneholdernum"; compared with mCurrentXMJNum before shipping out
	 * is allowed.
	 */
	private int mHasXMJNum;
	/**
	 * Ordered count from "phoneholdernum"; optInt yields 0 when the key is missing.
	 */
	private int mCurrentXMJNum;

	/**
	 * Set by the action-sheet delete entry and cleared by the normal box-scan row, so it routes
	 * the next box scan to either display or cancellation.
	 */
	private boolean mIsCancelBox;

	private MyProgressDialog mMyProgressDialog;

	private MsgTipDialog mMsgTipDialog;

	/**
	 * Formats "creationtime", which is passed as a long and so read as milliseconds since the
	 * epoch.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle("订单详情");
		setContentView(R.layout.activity_factory_out_details);
		mNumTextView = (TextView) findViewById(R.id.numTextView);
		mHasTextView = (TextView) findViewById(R.id.hasTextView);
		mOrderIdTextView = (TextView) findViewById(R.id.orderIdTextView);
		mExpressTextView = (TextView) findViewById(R.id.expressTextView);
		mExpressIdTextView = (TextView) findViewById(R.id.expressIdTextView);
		mStartTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
		mStatusTextView = (TextView) findViewById(R.id.statusTextView);
		mNameTextView = (TextView) findViewById(R.id.nameTextView);
		mXmjSnTextView = (TextView) findViewById(R.id.xmjSnTextView);
		mBoxSnTextView = (TextView) findViewById(R.id.boxSnTextView);
		mXmjScanRelativeLayout = (RelativeLayout) findViewById(R.id.xmjScanRelativeLayout);
		mBoxScanRelativeLayout = (RelativeLayout) findViewById(R.id.boxScanRelativeLayout);
		mXmjRelativeLayout = (RelativeLayout) findViewById(R.id.xmjRelativeLayout);
		mBoxRelativeLayout = (RelativeLayout) findViewById(R.id.boxRelativeLayout);
		mAddRelativeLayout = (LinearLayout) findViewById(R.id.addRelativeLayout);
		mAddXmjButton = (Button) findViewById(R.id.addXmjButton);
		mAddBoxButton = (Button) findViewById(R.id.addBoxButton);
		mOutBoxButton = (Button) findViewById(R.id.outBoxButton);

		mAddXmjButton.setOnClickListener(this);
		mAddBoxButton.setOnClickListener(this);
		mOutBoxButton.setOnClickListener(this);
		mXmjScanRelativeLayout.setOnClickListener(this);
		mBoxScanRelativeLayout.setOnClickListener(this);

		// A missing or malformed extra throws inside this block and is only logged, so no details
		// request is made and the fields stay empty.
		try {
			String orderInfo = getIntent().getStringExtra(
					"com.dortevex.EXTRA_ORDER_INFO");
			JSONObject jsonObject = new JSONObject(orderInfo);
			mInvestorderid = jsonObject.optString("investorderid");
			getInvestorOrderDetails();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a progress dialog that may still be open when the screen goes away
		// mid-request.
		disDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed scans return another result code and are ignored, leaving earlier
		// values untouched.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_XMJ_CODE) {
				String result = data.getStringExtra("result");
				try {
					// The last "/" segment is taken as the serial and the one before it is
					// compared with "shop". For example "x/item/ab12" gives mSn "AB12", while
					// "x/shop/ab12" is rejected. A result with no "/" fails on index -1, and the
					// catch shows the bad-code toast.
					String[] rr = result.split("/");
					String sn = rr[rr.length - 1];
					if (rr[rr.length - 2].equalsIgnoreCase("shop")) {
						Toast.makeText(getApplication(), "请扫描小魔夹二维码", Toast.LENGTH_SHORT)
								.show();
					} else {
						mSn = sn.toUpperCase();
						mXmjSnTextView.setText(mSn);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (requestCode == REQUEST_BOX_CODE) {
				String result = data.getStringExtra("result");
				try {
					// first segment is the box id, second the box serial
					String[] rr = result.split("/");
					String boxId = rr[0];
					String boxSn = rr[1];
					// With a two-segment result such as "12/ABC", rr.length - 2 is 0, so the box
					// id itself is checked against "shop". Fewer than two segments throw and reach
					// the catch below.
					if (rr[rr.length - 2].equalsIgnoreCase("shop")) {
						Toast.makeText(getApplication(), "请扫描箱子二维码",
								Toast.LENGTH_SHORT).show();
					} else {
						mBoxId = boxId;
						// The same scan result either fills the box field for assignment or, after
						// the action-sheet delete entry, asks to unbind that box.
						if (!mIsCancelBox) {
							mBoxSnTextView.setText(boxSn);
						} else {
							showOutMsgDialog(boxSn, mBoxId);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xmjScanRelativeLayout:
			// Clearing before scanning means a cancelled scan leaves no stale serial that the add
			// button could send.
			mSn = null;
			mXmjSnTextView.setText("");
			Intent intentXMJ = new Intent(this, ScanQRActivity.class);
			startActivityForResult(intentXMJ, REQUEST_XMJ_CODE);
			break;
		case R.id.boxScanRelativeLayout:
			mBoxId = null;
			// A scan started from this row is always an assignment scan, even if an earlier delete
			// scan was cancelled.
			mIsCancelBox = false;
			mBoxSnTextView.setText("");
			Intent intentBox = new Intent(this, ScanQRActivity.class);
			startActivityForResult(intentBox, REQUEST_BOX_CODE);
			break;
		case R.id.addBoxButton:
			if (mBoxId == null) {
				Toast.makeText(getApplication(), "请先扫码一个包装箱",
						Toast.LENGTH_SHORT).show();
				return;
			}
			showDialog("正在分配包装箱");
			partInvestorBOX();
			break;
		case R.id.addXmjButton:
			if (mSn == null) {
				Toast.makeText(getApplication(), "请先扫码一个小魔夹", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			showDialog("正在分配小魔夹");
			partInvestorXMJ();
			break;
		case R.id.outBoxButton:
			// Shipping out needs the assigned count to reach the ordered count. For example,
			// ordered 10 and assigned 8 shows a toast, while assigned 10 opens the confirmation.
			if (mHasXMJNum < mCurrentXMJNum) {
				Toast.makeText(getApplication(), "请先分配满小魔夹", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			showOutMsgDialog();
			break;
		}
	}

	@Override
	protected void onRightButtonClick(View view) {
		super.onRightButtonClick(view);
		// The toolbar's right button opens the menu for item management and box removal.
		showFactoryOutDialog();
	}

	private void initView() {
		try {
			// Runs after every successful details reload, so values scanned and just assigned are
			// cleared for the next scan.
			mSn = null;
			mXmjSnTextView.setText("");

			mBoxId = null;
			mBoxSnTextView.setText("");

			mHasXMJNum = mOrderJson.optInt("assignphoneholdernum");
			mCurrentXMJNum = mOrderJson.optInt("phoneholdernum");

			mNumTextView.setText(mOrderJson.optString("phoneholdernum"));
			mHasTextView.setText(mOrderJson.optString("assignphoneholdernum"));

			mOrderIdTextView.setText(mOrderJson.optString("investorderid"));
			// JSON null, the literal text "null" and the empty string all show the placeholder
			// text instead of a value.
			String expressTextView = mOrderJson.isNull("mailingnumber")
					|| mOrderJson.optString("mailingnumber").equalsIgnoreCase(
							"null")
					|| mOrderJson.optString("mailingnumber").equalsIgnoreCase(
							"") ? "暂无" : mOrderJson
					.optString("mailingnumber");
			mExpressTextView.setText(expressTextView);

			String expressIdTextView = mOrderJson.isNull("courierfirm")
					|| mOrderJson.optString("courierfirm").equalsIgnoreCase(
							"null")
					|| mOrderJson.optString("courierfirm").equalsIgnoreCase("") ? "暂无"
					: mOrderJson.optString("courierfirm");
			mExpressIdTextView.setText(expressIdTextView);

			// optLong gives 0 when the key is absent, which formats as the epoch start in the
			// device time zone.
			mStartTimeTextView.setText(mFormat.format(mOrderJson
					.optLong("creationtime")));

			int status = mOrderJson.optInt("status");
			// The menu icon is set only while the order is unpaid or paid.
			if (status == 0 || status == 1) {
				setRightButtonResource(R.drawable.ic_phone_holder_menu_icon);
			}
			// Default label for status 0. A status outside 0 to 4 keeps this label and leaves the
			// rows' visibility unchanged.
			String statusText = "已下单";

			if (status == 0) {
				mXmjRelativeLayout.setVisibility(View.GONE);
				mBoxRelativeLayout.setVisibility(View.GONE);
				mAddRelativeLayout.setVisibility(View.GONE);
				mOutBoxButton.setVisibility(View.GONE);
			} else if (status == 1) {
				statusText = "已付款";
				mXmjRelativeLayout.setVisibility(View.VISIBLE);
				mBoxRelativeLayout.setVisibility(View.VISIBLE);
				// Only paid orders (status 1) show the scan rows, add buttons and ship-out button.
				mAddRelativeLayout.setVisibility(View.VISIBLE);
				mOutBoxButton.setVisibility(View.VISIBLE);
			} else if (status == 2) {
				statusText = "已出仓";
				mXmjRelativeLayout.setVisibility(View.GONE);
				mBoxRelativeLayout.setVisibility(View.GONE);
				mAddRelativeLayout.setVisibility(View.GONE);
				mOutBoxButton.setVisibility(View.GONE);
			} else if (status == 3) {
				statusText = "已投放";
				mXmjRelativeLayout.setVisibility(View.GONE);
				mBoxRelativeLayout.setVisibility(View.GONE);
				mAddRelativeLayout.setVisibility(View.GONE);
				mOutBoxButton.setVisibility(View.GONE);
			} else if (status == 4) {
				statusText = "已寄出";
				mXmjRelativeLayout.setVisibility(View.GONE);
				mBoxRelativeLayout.setVisibility(View.GONE);
				mAddRelativeLayout.setVisibility(View.GONE);
				mOutBoxButton.setVisibility(View.GONE);
			}
			mStatusTextView.setText(statusText);

			// Same null, "null" and empty checks as above, with a fallback name when none is set.
			String nameTextView = mOrderJson.isNull("investorname")
					|| mOrderJson.optString("investorname").equalsIgnoreCase(
							"null")
					|| mOrderJson.optString("investorname").equalsIgnoreCase("") ? "神秘小魔夹用户"
					: mOrderJson.optString("investorname");
			mNameTextView.setText(nameTextView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialog(String text) {
		// Each call creates a new dialog and replaces the field, so disDialog closes the one
		// created most recently.
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(text);
	}

	private void disDialog() {
		if (mMyProgressDialog != null) {
			mMyProgressDialog.dismiss();
		}
	}

	private void showOutMsgDialog() {
		mMsgTipDialog = new MsgTipDialog(this, "是否出仓当前订单", "出仓订单", "取消",
				"确定", 0xFF3E95EA, true, new MsgTipDialog.DialogClickListener() {

					@Override
					public void onRightBtnClick(Dialog dialog, String msg) {
						dialog.dismiss();
						showDialog("正在出仓订单");
						// Only the confirm button sends the ship-out request; the other button
						// just closes the dialog.
						outInvestorOrder();
					}

					@Override
					public void onLeftBtnClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		mMsgTipDialog.show();
	}

	private void showFactoryOutDialog() {
		final ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem("小魔夹管理", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FactoryOutDetailsActivity.this,
						FactoryOutXMJListActivity.class);
				// The list screen gets the same order id through its own extra key.
				intent.putExtra("com.dortevex.EXTRA_ID", mInvestorderid);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem("扫码删除包装箱", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the next box scan as a removal and clears any box chosen for assignment,
				// so the add button cannot reuse it.
				mIsCancelBox = true;
				mBoxId = null;
				mBoxSnTextView.setText("");
				Intent intent = new Intent(FactoryOutDetailsActivity.this,
						ScanQRActivity.class);
				startActivityForResult(intent, REQUEST_BOX_CODE);
			}
		});
		actionSheet.show();
	}

	private void showOutMsgDialog(String boxSn, final String boxId) {
		mMsgTipDialog = new MsgTipDialog(this, "是否取消分配" + boxSn + "包装箱",
				"取消分配", "取消", "确定", 0xFF3E95EA, true,
				new MsgTipDialog.DialogClickListener() {

					@Override
					public void onRightBtnClick(Dialog dialog, String msg) {
						dialog.dismiss();
						showDialog("正在取消分配包装箱");
						// boxId is captured from the scan that opened this dialog, so a later scan
						// does not change which box is unbound.
						cancelInvestorBOX(boxId);
					}

					@Override
					public void onLeftBtnClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		mMsgTipDialog.show();
	}

	private void getInvestorOrderDetails() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("investorderid", mInvestorderid);
		params.put("token", User.get(this).getUserToken());
		// A network failure here has an empty handler, so no dialog is closed and nothing is
		// shown.
		ServiceApi.getInvestorOrderDetails(params, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				try {
					// The body is read and parsed on OkHttp's callback thread; only the view
					// update is posted to the UI thread.
					final JSONObject json = new JSONObject(response.body()
							.string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (json.optInt("code") == 200) {
									// A reply with any code other than 200 leaves the previous
									// mOrderJson and the displayed values in place.
									mOrderJson = json.optJSONObject("record");
									initView();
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
	}

	private void partInvestorXMJ() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("investorderid", mInvestorderid);
		// mSn is the upper-cased serial from the last item scan, checked non-null in onClick
		// before this call.
		params.put("phoneholdersn", mSn);
		params.put("token", User.get(this).getUserToken());
		ServiceApi.partInvestorXMJ(params, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "分配失败，请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body()
							.string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							if (json.optInt("code") == 200) {
								// Reloading refreshes the assigned count used by the ship-out
								// check and clears the scanned serial through initView.
								getInvestorOrderDetails();
								Toast.makeText(getApplication(), "分配成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplication(),
										json.optString("message"),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "解析异常，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	private void partInvestorBOX() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("investorderid", mInvestorderid);
		params.put("boxid", mBoxId);
		params.put("token", User.get(this).getUserToken());
		ServiceApi.partInvestorBOX(params, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "分配失败，请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body()
							.string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							if (json.optInt("code") == 200) {
								// The reload also resets mBoxId to null, so each box needs a new
								// scan before it can be assigned.
								getInvestorOrderDetails();
								Toast.makeText(getApplication(), "分配成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplication(),
										json.optString("message"),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "解析异常，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	private void outInvestorOrder() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("investorderid", mInvestorderid);
		// Along with the order and token, the shipping user's id is sent, taken from the same
		// stored user.
		params.put("shipperuserid", User.get(this).getUserId());
		params.put("token", User.get(this).getUserToken());
		ServiceApi.outInvestorOrder(params, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "出仓失败，请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body()
							.string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							if (json.optInt("code") == 200) {
								Toast.makeText(getApplication(), "出仓成功",
										Toast.LENGTH_SHORT).show();
								// On success the screen closes instead of reloading, since the
								// order is no longer open for assigning.
								finish();
							} else {
								Toast.makeText(getApplication(),
										json.optString("message"),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "解析异常，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	private void cancelInvestorBOX(String boxId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("investorderid", mInvestorderid);
		params.put("boxid", boxId);
		params.put("token", User.get(this).getUserToken());
		ServiceApi.cancelInvestorBox(params, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "取消失败，请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body()
							.string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							if (json.optInt("code") == 200) {
								// Reloading updates the counts and clears both scanned fields;
								// mIsCancelBox stays true until the normal box-scan row is tapped.
								getInvestorOrderDetails();
								Toast.makeText(getApplication(), "取消成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplication(),
										json.optString("message"),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "解析异常，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
}
