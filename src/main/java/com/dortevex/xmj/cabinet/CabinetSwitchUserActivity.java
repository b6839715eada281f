/*
 * Lets a user scan a cabinet's QR code, look it up on the server, and then reassign its
 * maintenance person, set it public or private, or send it out of the factory. A scan result goes
 * from onActivityResult into getXMJInfoOnWexin. A successful lookup fills mSn and mMac. All three
 * actions refuse to run while mSn is null, and they send mMac with its colons removed. Each
 * request goes through ServiceApi with an okhttp3 callback that uses runOnUiThread before touching
 * views or fields. A progress dialog is shown before each request and dismissed when the reply
 * arrives, except after a successful out-of-factory call, where finishing the activity leads to
 * onDestroy dismissing it.
 */
package com.dortevex.xmj.cabinet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity itself handles clicks on the scan row and on the switch and out buttons, while the
 * release checkbox has its own listener in mReleaseClick.
 */
public class CabinetSwitchUserActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Ties the scanner launch in onClick to the result check in onActivityResult; any other
	 * request code is ignored there.
	 */
	private static final int REQUEST_MAC_CODE = 880;

	private EditText mPhoneEditText, mNameEditText;
	/**
	 * Display-only views that show the looked-up SN and the prefix plus MAC; they are filled from
	 * the server reply, not typed in.
	 */
	private TextView mSnEditText, mMacEditText;
	private Button mSwitchButton,mOutButton;
	private RelativeLayout mScanRelativeLayout;

	/**
	 * mSn stays null until a lookup succeeds and is reset to null after a successful switch, so it
	 * acts as the scanned-cabinet guard; mMac holds the colon form produced by
	 * BluetoothUtil.addMacColon.
	 */
	private String mSn, mMac, mType;
	/**
	 * Created when the activity is instantiated on the main thread, so delayed posts through it
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private MyProgressDialog mMyProgressDialog;
	private CheckBox mReleaseCheckBox;
	/**
	 * Mirrors the checkbox: true is sent as ownership "public" and false as "private".
	 */
	private boolean mIsRelease;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle("机柜设置");
		setContentView(R.layout.activity_cabinet_switch_user);

		mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
		mNameEditText = (EditText) findViewById(R.id.nameEditText);
		mSnEditText = (TextView) findViewById(R.id.snEditText);
		mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
		mMacEditText = (TextView) findViewById(R.id.macEditText);
		mReleaseCheckBox = (CheckBox) findViewById(R.id.releaseCheckBox);
		mSwitchButton = (Button) findViewById(R.id.switchButton);
		mOutButton = (Button) findViewById(R.id.outButton);

		mScanRelativeLayout.setOnClickListener(this);
		mSwitchButton.setOnClickListener(this);
		mOutButton.setOnClickListener(this);
		mReleaseCheckBox.setOnClickListener(mReleaseClick);

		mIsRelease = false;
	}

	/**
	 * Flips mIsRelease before the request is sent, so editCabinet sends the new value; each
	 * failure path in editCabinet flips it back and resets the checkbox to match.
	 */
	private View.OnClickListener mReleaseClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSn == null) {
				Toast.makeText(getApplication(), "请先扫描一个小魔柜二维码",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (mIsRelease) {
				mIsRelease = false;
			} else {
				mIsRelease = true;
			}

			showDialog("正在设置小魔柜出厂");
			editCabinet();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Split example: a result "a/b/shop/X" has "shop" as its second-to-last segment and is
		// rejected; a result with fewer than two segments throws an index exception, which the
		// catch turns into the bad-code toast, as does a null "result" extra.
		if (resultCode == RESULT_OK && requestCode == REQUEST_MAC_CODE) {
			String content = data.getStringExtra("result");
			try {
				String[] resultArray = content.split("/");
				String resultMac = resultArray[resultArray.length - 1];
				String isCabinet = resultArray[resultArray.length - 2];
				if (isCabinet.equalsIgnoreCase("shop")) {
					Toast.makeText(getApplication(), "请扫描小魔夹二维码",
							Toast.LENGTH_SHORT).show();
					return;
				}
				showDialog("正在获取二维码信息");
				// mSn is upper-cased and stored only once the lookup confirms a cabinet. It is the
				// "a cabinet was scanned" flag the click handlers test, but the lookup itself sends
				// resultMac in its original case.
				getXMJInfoOnWexin(resultMac);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			disDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// The switch branch validates in order: empty phone, phone format, empty name, then
		// scanned cabinet. The first check that fails shows its toast and returns before any
		// dialog opens.
		switch (view.getId()) {
		case R.id.switchButton:
			String phoneNumber = mPhoneEditText.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNumber)) {
				Toast.makeText(getApplication(), "请输入手机号", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (!Util.validationPhoneNumber(phoneNumber)) {
				Toast.makeText(getApplication(), R.string.login_phone_error,
						Toast.LENGTH_SHORT).show();
				return;
			}

			String name = mNameEditText.getText().toString().trim();

			if (TextUtils.isEmpty(name)) {
				Toast.makeText(getApplication(), "请输入维修员名称",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (mSn == null) {
				Toast.makeText(getApplication(), "请先扫描一个小魔柜二维码",
						Toast.LENGTH_SHORT).show();
				return;
			}
			showDialog("正在切换维修员");

			switchCabinetUser(phoneNumber, name);
			break;
		case R.id.scanRelativeLayout:
			// The scanner's text comes back to onActivityResult under the "result" extra.
			Intent intent = new Intent(this, ScanQRActivity.class);
			startActivityForResult(intent, REQUEST_MAC_CODE);
			break;
		case R.id.outButton:
			if (mSn == null) {
				Toast.makeText(getApplication(), "请先扫描一个小魔柜二维码",
						Toast.LENGTH_SHORT).show();
				return;
			}
			showDialog("正在出厂");
			outDevice();
			break;
		}
	}

	/**
	 * Creates and shows a new dialog and keeps only that one, so disDialog and the setters below
	 * act on the most recent dialog.
	 */
	private void showDialog(String msg) {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(msg);
	}

	/**
	 * Null checks let these helpers be called before any dialog has been shown.
	 */
	private void setDialogMsg(String msg) {
		if (mMyProgressDialog != null) {
			mMyProgressDialog.setMessage(msg);
		}
	}

	private void setDialogImage(int resId) {
		if (mMyProgressDialog != null) {
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(resId);
		}
	}

	/**
	 * Dismisses the current dialog 1000 ms later on the main thread through mHandler.
	 */
	private void delayedDisDialog() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		}, 1000);
	}

	/**
	 * Exceptions from dismiss are caught here, so callers such as onDestroy can call it at any
	 * point in the activity's life.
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
	 * 根据二维码获取小魔柜信息
	 * 
	 * @param mac
	 */
	private void getXMJInfoOnWexin(String mac) {
		// The server is queried with the scanned code in its original case, while the upper-cased
		// copy below is what gets stored in mSn once the reply succeeds.
		Map<String, String> params = new HashMap<String, String>();

		params.put("sn", mac);
		final String sn = mac.toUpperCase();
		params.put("token", User.get(this).getUserToken());
		ServiceApi.getXMJInfo(params, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(),
								R.string.add_device_request_error,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				// The body is read on the okhttp callback thread; a body that is not valid JSON
				// fails at the JSONObject constructor and is reported through the outer catch,
				// which also hops to the UI thread.
				final String json = response.body().string();
				try {
					final JSONObject jsonObject = new JSONObject(json);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							try {
								// Any code other than 200 leaves mSn, mMac and the views
								// unchanged. A 200 reply without a "record" object makes
								// optJSONObject return null, and the NullPointerException that
								// follows lands in the inner catch.
								if (jsonObject.optInt("code") == 200) {
									JSONObject record = jsonObject
											.optJSONObject("record");
									String mac = record.optString("mac")
											.toUpperCase();
									String prefix = record.optString(
											"prefix").toUpperCase();
									// Only records whose prefix is xg, yg or xs, compared without
									// case, count as cabinets; any other prefix returns before any
									// field is set, so an earlier scan stays selected.
									if (!prefix
											.equalsIgnoreCase("xg")
											&& !prefix
													.equalsIgnoreCase("yg")
											&& !prefix
													.equalsIgnoreCase("xs")) {
										Toast.makeText(
												getApplication(),
												"不是机柜设备，请扫描小魔柜设备二维码",
												Toast.LENGTH_SHORT)
												.show();
										return;
									}

									mType = "cabinet";
									mSn = sn;
									mMac = BluetoothUtil
											.addMacColon(mac);
									mSnEditText.setText(mSn);
									mMacEditText.setText(prefix + mac);
									// Ownership maps to the checkbox as follows: a JSON null or
									// the literal text "null" gives false; otherwise only
									// "public", in any case, gives true, so "private" or an empty
									// string also gives false.
									if (record.isNull("ownership")
											|| record
													.optString(
															"ownership")
													.equalsIgnoreCase(
															"null")) {
										mIsRelease = false;
									} else {
										mIsRelease = record.optString(
												"ownership")
												.equalsIgnoreCase(
														"public");
									}
									mReleaseCheckBox
											.setChecked(mIsRelease);
								} else {
									Toast.makeText(
											getApplication(),
											R.string.add_device_code_error,
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getApplication(),
										R.string.add_device_code_analysis_error,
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
							Toast.makeText(getApplication(),
									R.string.add_device_analysis_error,
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		});
	}
	

	/**
	 * 切换机柜维修员
	 * 
	 * @param phoneNumber
	 * @param name
	 */
	private void switchCabinetUser(String phoneNumber, String name) {
		Map<String, String> params = new HashMap<String, String>();

		// deleteMacColon reverses the colon form stored by the lookup, so the server gets the MAC
		// without separators, as in editCabinet and outDevice.
		params.put("mac", BluetoothUtil.deleteMacColon(mMac));
		params.put("account", phoneNumber);
		params.put("nickname", name);
		params.put("token", User.get(this).getUserToken());
		ServiceApi.switchCabinetUser(params, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "切换失败，请检查网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response
							.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							// After a successful switch the phone, SN and MAC views are cleared
							// and mSn and mMac are nulled, so a new scan is needed before any
							// further action; the name field keeps its text.
							if (jsonObject.optInt("code") == 200) {
								Toast.makeText(getApplication(), "切换成功",
										Toast.LENGTH_SHORT).show();
								mPhoneEditText.setText("");
								mSnEditText.setText("");
								mMacEditText.setText("");
								mSn = null;
								mMac = null;
							} else {
								Toast.makeText(getApplication(),
										jsonObject.optString("message"),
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

	private void editCabinet() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mac", BluetoothUtil.deleteMacColon(mMac));
		params.put("userid", User.get(this).getUserId());
		params.put("token", User.get(this).getUserToken());
		// mIsRelease was already flipped by mReleaseClick, so this sends the state the checkbox
		// now shows, not the previous one.
		params.put("ownership", mIsRelease ? "public" : "private");

		ServiceApi.editCabinet(params, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						// Undoes the optimistic flip made in mReleaseClick so the checkbox and
						// mIsRelease again match the last state the server accepted.
						mIsRelease = !mIsRelease;
						mReleaseCheckBox.setChecked(mIsRelease);
						Toast.makeText(getApplication(),
								R.string.field_add_net_work_error,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response
							.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							if (jsonObject.optInt("code") == 200) {
								Toast.makeText(getApplication(),
										R.string.field_add_success,
										Toast.LENGTH_SHORT).show();
							} else {
								mIsRelease = !mIsRelease;
								mReleaseCheckBox.setChecked(mIsRelease);
								Toast.makeText(getApplication(),
										jsonObject.optString("message"),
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
							mIsRelease = !mIsRelease;
							mReleaseCheckBox.setChecked(mIsRelease);
							Toast.makeText(getApplication(),
									R.string.field_add_analysis_error,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	private void outDevice() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mac", BluetoothUtil.deleteMacColon(mMac));
		params.put("testeruserid", User.get(this).getUserId());
		params.put("token", User.get(this).getUserToken());
		ServiceApi.outDevice(params, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "网络异常2，请检查手机网络是否正常",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response
							.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On success the dialog is left open; the delayed task shows the toast
							// and finishes the activity 1000 ms later, and onDestroy then
							// dismisses the dialog.
							if (jsonObject.optInt("code") == 200) {
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplication(),
												"出厂成功", Toast.LENGTH_SHORT)
												.show();
										finish();
									}
								}, 1000);
							} else {
								disDialog();
								Toast.makeText(getApplication(),
										jsonObject.optString("message"),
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
							Toast.makeText(getApplication(), "解析异常2，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		});
	}
}
