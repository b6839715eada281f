/*
 * Shows the signed-in user's release records in a pull-to-refresh list and lets the user cancel
 * one, with two request styles chosen by MyApplication.IS_NEW_APP. In the new style the list is
 * paged ten rows at a time through getUserReleaseRecordNew. It is reloaded from page 1 in
 * onResume, on pull from start and after a successful cancel, and it is extended on pull from end.
 * The old style fetches a single record through getUserReleaseRecord. Server answers arrive on
 * OkHttp threads and are applied on the UI thread into mItems, which is then copied into
 * UserAdapter, while mRequestSeq ties each answer to the reload it belongs to.
 */
package com.dortevex.xmj.release;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;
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

public class UserInfoReleaseRecordActivity extends BaseActivity implements OnClickListener {

	/**
	 * Set true only in the new style while this screen exists and reset in onDestroy, so other
	 * code can tell whether the record screen is open; being static, it is shared by the whole
	 * process, not held per instance.
	 */
	public static boolean IS_USER_INFO_RELEASE_RECORD = false;

	private PullToRefreshListView mListView;
	private RelativeLayout mAddRelativeLayout;

	private MyProgressDialog mMyProgressDialog;

	private UserAdapter mAdapter;
	private ArrayList<JSONObject> mItems = new ArrayList<>();

	private Handler mHandler = new Handler();

	/**
	 * Filled from the "total" field of each paged answer; optInt yields 0 when the field is
	 * absent, which stops further page loads.
	 */
	private int mToltal;//总记录数
	/**
	 * Holds a page number only once that page's answer is accepted, so a second pull from end
	 * before the answer arrives asks for the same page again.
	 */
	private int mLastPage;//已加载的页码
	// Raised with every page-1 request, so answers to requests made before it are dropped.
	private int mRequestSeq;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.user_info_release_record_title);
		// The same flag drives every later branch between paged and single-record behaviour.
		if (MyApplication.IS_NEW_APP) {
			IS_USER_INFO_RELEASE_RECORD = true;
			setContentView(R.layout.activity_new_user_info_release_record);
		}else{
			setContentView(R.layout.activity_user_info_release_record);
		}
		mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);

		mAddRelativeLayout.setOnClickListener(this);

		mAdapter = new UserAdapter();
		mListView.setAdapter(mAdapter);

		// Pulling at both ends is enabled, and onRefresh tells the two apart by getCurrentMode.
		mListView.setMode(Mode.BOTH);
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> base) {
				switch (base.getCurrentMode()) {
				case PULL_FROM_END:
					// 上拉至结尾时触发
					if (MyApplication.IS_NEW_APP) {
						// The 10 matches the "size" sent in getUserReleaseRecordNew: with
						// mLastPage 2 and mToltal 25, 20 < 25 so page "3" is requested; with
						// mToltal 20 nothing is requested, though the spinner is still cleared by
						// the delayed call below.
						if (mLastPage * 10 < mToltal) {
							getUserReleaseRecordNew(Integer.toString(mLastPage+1));
						}
					}else{
						// The old style has no paging, so pulling from the end just reloads the
						// single record.
						mItems.clear();
						mAdapter.notifyDataSetChanged();
						getUserReleaseRecord();
					}
					// The spinner stops after a fixed 2000 ms rather than when the request ends,
					// so it also stops when the request fails or is skipped.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// 这行代码，作用是当前刷新工作已经完成
							mListView.onRefreshComplete();

						}
					}, 2000);
					break;
				case PULL_FROM_START:
					// 下拉到顶部时触发
					mItems.clear();
					mAdapter.notifyDataSetChanged();
					if (MyApplication.IS_NEW_APP) {
						// Resetting to page 1 here, together with the "1" argument raising
						// mRequestSeq, drops any page answers still in flight for the earlier
						// list.
						mLastPage = 1;
						getUserReleaseRecordNew("1");
					}else{
						getUserReleaseRecord();
					}
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// 这行代码，作用是当前刷新工作已经完成
							mListView.onRefreshComplete();

						}
					}, 2000);
					break;
				default:
					break;
				}
			}
		});
		mListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
									State state, Mode direction) {
				switch (refreshView.getCurrentMode()) {
				case PULL_FROM_END:
					// 只要是由拖动放开即将滑倒底部时，要触发这里的方法。
					mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
					break;

				case PULL_FROM_START:
					mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
					break;
				default:
					break;
				}
			}
		});

		// The new style loads in onResume, which always follows onCreate, so only the old style
		// fetches here.
		if (!MyApplication.IS_NEW_APP) {
			getUserReleaseRecord();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, such as coming back from the add screen, so the
		// paged list is rebuilt from page 1 each time.
		if (MyApplication.IS_NEW_APP) {
			mLastPage = 1;
			mItems.clear();
			getUserReleaseRecordNew("1");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any progress dialog still showing is dismissed before the window goes away.
		IS_USER_INFO_RELEASE_RECORD = false;
		disDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addRelativeLayout:
			if (UserInfoReleaseActivity.IS_OPEN_USER_INFO_RELEASE) {
				finish();
			} else {
				Intent intent = new Intent();
				intent.setDataAndType(Uri.parse("iot://"+getString(R.string.xmpp_host)), "application/lease");
				intent.setPackage(getPackageName());
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps its own copy of the rows: setItems copies the list it is given, so changes to mItems
	 * show only after the next setItems call.
	 */
	class UserAdapter extends BaseAdapter {
		private ArrayList<JSONObject> items = new ArrayList<>();


		public void setItems(ArrayList<JSONObject> iotDevices) {
			items.clear();
			items.addAll(iotDevices);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// Views are found once per inflated row and kept in the holder stored as the tag,
				// so recycled rows skip findViewById.
				convertView = getLayoutInflater().inflate(R.layout.item_user_info_release_record, null);
				viewHolder = new ViewHolder();
				viewHolder.timeLinearLayout = (LinearLayout) convertView.findViewById(R.id.timeLinearLayout);
				viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
				viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
				viewHolder.cancelRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.cancelRelativeLayout);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			JSONObject jsonObject = (JSONObject)getItem(position);
			// The new style shows the formatted "releasedate" line; the old style hides that line
			// and shows only "address".
			if (MyApplication.IS_NEW_APP) {
				viewHolder.timeLinearLayout.setVisibility(View.VISIBLE);
				viewHolder.timeTextView.setText(TimeUtil.dealDateFormat(jsonObject.optString("releasedate")));
				viewHolder.addressTextView.setText(jsonObject.optString("address"));
			}else{
				viewHolder.timeLinearLayout.setVisibility(View.GONE);
				viewHolder.addressTextView.setText(jsonObject.optString("address"));
			}
			// The row's JSON object rides on the cancel view's tag so that the shared
			// mCancelListener knows which record was tapped.
			viewHolder.cancelRelativeLayout.setTag(jsonObject);
			viewHolder.cancelRelativeLayout.setOnClickListener(mCancelListener);
			return convertView;
		}
	}

	class ViewHolder{
		LinearLayout timeLinearLayout;
		TextView timeTextView;
		TextView addressTextView;
		RelativeLayout cancelRelativeLayout;
	}

	/**
	 * Asks for confirmation first; on OK it opens the progress dialog and sends the cancel, naming
	 * the row's "demandid" in the new style, while the old-style request carries only user id and
	 * token.
	 */
	private OnClickListener mCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			final JSONObject item = (JSONObject) v.getTag();
			new AlertDialog.Builder(UserInfoReleaseRecordActivity.this)
					.setTitle(R.string.user_info_release_record_cancel_dialog_tip)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showDialog(getString(R.string.user_info_release_record_cancel_tip));
							if (MyApplication.IS_NEW_APP) {
								String demandid = item.optString("demandid");
								cancelUserReleaseNew(demandid);
							} else {
								cancelUserRelease();
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	};

	/**
	 * 显示我的对话框
	 *
	 * @param message
	 */
	private void showDialog(String message) {
		// Replaces the reference with a fresh dialog; disDialog only dismisses the one last stored
		// here.
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(message);
	}

	/**
	 * 设置显示图片
	 *
	 * @param ImageId
	 */
	private void setDialogImage(int ImageId) {
		if (null != mMyProgressDialog) {
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(ImageId);
		}
	}

	/**
	 * 延迟销毁对话框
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
	 * 销毁对话框
	 */
	private void disDialog() {
		// Exceptions thrown by dismiss are printed and swallowed so callers such as onDestroy
		// carry on.
		try {
			if (null != mMyProgressDialog) {
				mMyProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取用户发布记录
	 */
	private void getUserReleaseRecord() {
			// Each call opens a new generation; the captured seq lets the UI-thread step drop
			// answers to earlier calls.
			mRequestSeq++;
			final int seq = mRequestSeq;

			Map<String, String> map = new HashMap<>();
			map.put("userid", User.get(UserInfoReleaseRecordActivity.this).getUserId());
			map.put("token", User.get(UserInfoReleaseRecordActivity.this).getUserToken());
			ServiceApi.gerUserReleaseRecord(map, new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						final JSONObject jsonObject = new JSONObject(
								response.body().string());

						// onResponse runs on an OkHttp worker thread, so mItems and the adapter are
						// only touched through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (seq != mRequestSeq) {
									return;
								}
								// A present "record" object is appended, and callers clear mItems
								// first (it starts empty in onCreate); a missing or null "record"
								// empties the list.
								if (!jsonObject.isNull("record") && jsonObject.optJSONObject("record") != null) {
									JSONObject object = jsonObject.optJSONObject("record");
									mItems.add(object);
								} else {
									mItems.clear();
								}
								mAdapter.setItems(mItems);
							}
						});
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

	}

	/**
	 * 获取新的用户发布记录
	 * @param page
	 */
	private void getUserReleaseRecordNew(final String page) {
		// Only a page-1 request starts a new generation, and later pages reuse the current seq, so
		// their answers still count unless a page-1 reload was issued since. For example, a reload
		// sets seq to 5 and a following page-2 request also carries 5; another pull from start
		// makes it 6, and that page-2 answer is then dropped.
		if ("1".equals(page)) {
			mRequestSeq++;
		}
		final int seq = mRequestSeq;
		try {
			// The body sent is {"current": page, "size": "10", "sort": "desc", "order":
			// "releasedate", "entity": {"demanderuserid": user id}}, so results come newest first,
			// ten per page; the 10 must stay in step with the page check in onRefresh.
			JSONObject jsonObject = new JSONObject();
			JSONObject jsonObject1 = new JSONObject();
			jsonObject1.put("demanderuserid", User.get(UserInfoReleaseRecordActivity.this).getUserId());
			jsonObject.put("current", page);
			jsonObject.put("size", "10");
			jsonObject.put("sort", "desc");
			jsonObject.put("entity", jsonObject1);
			jsonObject.put("order", "releasedate");
			ServiceApi.gerUserReleaseRecordNew(User.get(UserInfoReleaseRecordActivity.this).getUserToken(), jsonObject.toString(), new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						JSONObject jsonObject1 = new JSONObject(
								response.body().string());
						final JSONArray jsonArray = jsonObject1.optJSONArray("records");
						// Written on the OkHttp thread before the seq check, so even an answer
						// that is later dropped updates the total.
						mToltal = jsonObject1.optInt("total");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (seq != mRequestSeq) {
									return;
								}
								// A missing or empty "records" array adds nothing, but the adapter is
								// still re-set from mItems. mItems is cleared on the UI thread, so
								// rows are added here.
								if (jsonArray != null) {
									if (jsonArray.length() > 0) {
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject object = jsonArray.optJSONObject(i);
											mItems.add(object);
										}
									}
								}
								// page always comes from Integer.toString or the literal "1", so
								// parsing it back yields the requested page number.
								mLastPage = Integer.parseInt(page);
								mAdapter.setItems(mItems);
							}
						});
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels by user id and token only; on success it closes the screen rather than reloading the
	 * list.
	 */
	private void cancelUserRelease() {
		Map<String, String> map = new HashMap<>();
		map.put("userid", User.get(UserInfoReleaseRecordActivity.this).getUserId());
		map.put("token", User.get(UserInfoReleaseRecordActivity.this).getUserToken());
		ServiceApi.cancelUserRelease(map, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.user_info_release_record_cancel_network, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(
							response.body().string());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							// Only code 200 counts as success; any other code shows the server's
							// "message" text.
							if (jsonObject.optInt("code") == 200) {
								Toast.makeText(getApplication(), R.string.user_info_release_record_cancel_success, Toast.LENGTH_SHORT).show();
								finish();
							}else{
								Toast.makeText(getApplication(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					// Any failure while reading or parsing the body still closes the dialog and
					// shows the parse-failure toast.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), R.string.user_info_release_record_cancel_analysis, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}


	/**
	 * Follows the same flow as cancelUserRelease, but names the record by demandid and on success
	 * reloads from page 1 instead of finishing.
	 */
	private void cancelUserReleaseNew(String demandid) {
		Map<String, String> map = new HashMap<>();
		map.put("demanderuserid", User.get(UserInfoReleaseRecordActivity.this).getUserId());
		map.put("demandid", demandid);
		map.put("token", User.get(UserInfoReleaseRecordActivity.this).getUserToken());
		ServiceApi.cancelUserReleaseNew(map, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.user_info_release_record_cancel_network, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(
							response.body().string());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							if (jsonObject.optInt("code") == 200) {
								// Reloading from page 1 raises mRequestSeq, so answers to loads
								// started before the cancel are dropped.
								mLastPage = 1;
								mItems.clear();
								getUserReleaseRecordNew("1");
								Toast.makeText(getApplication(), R.string.user_info_release_record_cancel_success, Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(getApplication(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), R.string.user_info_release_record_cancel_analysis, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

}
