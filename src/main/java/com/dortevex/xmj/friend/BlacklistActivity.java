/*
 * Lists the user's blacklisted friends, loaded ten per page from ServiceApi.friendList. Pulling
 * down reloads page 1 and pulling up loads the next page. Each row has a cancel control; tapping
 * it shows a progress dialog and calls upDataBlacklist, which reloads from page 1 on success. The
 * network callbacks hand their results to runOnUiThread before touching mItems, mLastPage or any
 * view. mRequestSeq ties each answer to the load that asked for it, so results from a replaced
 * load are thrown away. Once each answer is added, the screen shows either the list or the empty
 * layout, depending on whether any rows exist.
 */
package com.dortevex.xmj.friend;

import android.os.Bundle;
import android.os.Handler;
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
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MyProgressDialog;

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

public class BlacklistActivity extends BaseActivity {
	private LinearLayout mListLinearLayout;
	private LinearLayout mEmptyLinearLayout;
	private PullToRefreshListView mListView;
	/**
	 * Created with the activity on the main thread, so the delayed dialog close posted on it runs
	 * on that thread.
	 */
	private Handler mHandler=new Handler();
	private List<JSONObject> mItems=new ArrayList<JSONObject>();
	/**
	 * Highest page requested so far; a pull-up sends a request only while this is below mToltal.
	 */
	private int 		 mLastPage;
	/**
	 * Page count derived by getPageTotal from the last answer's totalCount.
	 */
	private int 		 mToltal;
	// Raised with every page-1 request, so answers to requests made before it are dropped.
	private int 		 mRequestSeq;
	/**
	 * Dialog opened by showDialog; disDialog closes it, including from onDestroy.
	 */
	private MyProgressDialog mMyProgressDialog;
	/**
	 * The adapter reads mItems directly, so notifyDataSetChanged is called after each clear and
	 * after each fetch.
	 */
	private BaseAdapter mAdapter=new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView==null){
				vh=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.item_blacklist, null);
				vh.nameTextView=(TextView) convertView.findViewById(R.id.nameTextView);
				vh.cancelRelativeLayout=(RelativeLayout) convertView.findViewById(R.id.cancelRelativeLayout);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder) convertView.getTag();
			}
			
			// The row's JSON is set as the cancel control's tag on every bind, because a recycled
			// view would otherwise keep the previous row's tag and cancel the wrong entry.
			JSONObject json=mItems.get(position);
			// optString returns an empty string for a missing key, so a row with no nickname shows
			// blank text instead of throwing.
			vh.nameTextView.setText(json.optString("buddynickname"));
			vh.cancelRelativeLayout.setTag(json);
			vh.cancelRelativeLayout.setOnClickListener(mCancelListener);
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.blacklist_title);
		setContentView(R.layout.activity_blacklist);
		
		mListLinearLayout = (LinearLayout) findViewById(R.id.listLinearLayout);
		mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		
		mListView.setAdapter(mAdapter);
		mListView.setMode(Mode.BOTH);// 改变UI样式
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));// 上拉
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				switch (refreshView.getCurrentMode()) {
					// Pull from the top: reset to page 1 and clear the rows, notifying at once so
					// old rows disappear before the new request; friendList("1") also raises
					// mRequestSeq.
					case PULL_FROM_START:
						mLastPage=1;
						mItems.clear();
						mAdapter.notifyDataSetChanged();
						friendList("1");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.onRefreshComplete();// 刷新完成
							}
						}, 2000);
						break;
					case PULL_FROM_END:
						int page=mLastPage+1;
						int totalCount=mToltal;
						// Example: with 25 entries mToltal is 3; at mLastPage 2 a pull-up requests
						// page 3, and at 3 nothing is sent. mLastPage moves forward before the
						// answer arrives, so a second pull does not repeat the page.
						if(mLastPage<totalCount){
							mLastPage=page;
							friendList(Integer.toString(page));
						}
						// The spinner closes after two seconds whether or not the request has
						// answered.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.onRefreshComplete();// 刷新完成
							}
						}, 2000);
						break;
				}
			}
		});
		mListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
				switch (refreshView.getCurrentMode()) {
					case PULL_FROM_START:
						mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
						break;
					case PULL_FROM_END:
						mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
						break;
				}
			}
		});
		
		// The first load works like a pull from the top: page 1 into an empty list.
		mLastPage=1;
		mItems.clear();
		friendList("1");
	}
	
	/**
	 * 取消拉黑接口
	 * @param id
	 */
	private void upDataBlacklist(String id) {
		// Sends blacklist "0" for the row's record id, together with the user's token.
		Map<String, String> parames=new HashMap<>();
		parames.put("id", id);
		parames.put("blacklist", "0");//1：拉黑0：不拉黑
		parames.put("token", User.get(this).getUserToken());
		ServiceApi.upDataBlacklist(parames, new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(),R.string.user_info_contral_fail,Toast.LENGTH_SHORT).show();
					}
				});
			}
			@Override
			public void onResponse(Call arg0, Response arg1) throws IOException {
				try {
					// Reading and parsing the body happens in the callback; only the parsed object
					// is handed to the UI thread.
					final JSONObject json=new JSONObject(arg1.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							// Code 200 counts as success, and the list is reloaded from page 1 so
							// the removed friend disappears; any other code shows the server's
							// message.
							if(json.optInt("code")==200){
								mLastPage=1;
								mItems.clear();
								mAdapter.notifyDataSetChanged();
								friendList("1");
								Toast.makeText(getApplication(),R.string.user_info_cancel_success,Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(),R.string.user_info_contral_analysis,Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * 获取好友列表
	 * @param page 页数
	 */
	private void friendList(final String page){
		// Only page-1 requests raise the sequence; later pages take the current value, so a reload
		// makes every earlier in-flight answer stale.
		if("1".equals(page)){
			mRequestSeq++;
		}
		final int seq=mRequestSeq;
		Map<String, String> parames=new HashMap<>();
		parames.put("selfuserid", User.get(this).getUserId());
		parames.put("blacklist", "1");//0：正常好友  1：黑名单好友
		// The page size must match the divisor of 10 in getPageTotal, or the page count will be
		// wrong.
		parames.put("limit", "10");
		parames.put("page", page);
		parames.put("token", User.get(this).getUserToken());
		ServiceApi.friendList(parames, new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The failed page is given back so a later pull-up asks for it again.
						int failedPage=Integer.parseInt(page);
						// Example: a pull-up to page 3 sets mLastPage to 3; if that request fails
						// and no reload has happened since, mLastPage goes back to 2. Page 1 is
						// never rolled back, and a later pull-up that has already moved mLastPage
						// past 3 stops the rollback.
						if(seq==mRequestSeq && failedPage>1 && mLastPage==failedPage){
							mLastPage=failedPage-1;
						}
						Toast.makeText(getApplication(),R.string.user_info_contral_fail,Toast.LENGTH_SHORT).show();
					}
				});
			}
			@Override
			public void onResponse(Call arg0, Response arg1) throws IOException {
				JSONObject json;
				try {
					json = new JSONObject(arg1.body().string());
					final JSONArray jsonArray = json.optJSONArray("result");
					// Set on the callback thread from this answer's totalCount, before the
					// sequence check below.
					mToltal = getPageTotal(json.optInt("totalCount"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Drops an answer from before the latest page-1 request, so its rows
							// are not mixed into the reloaded list.
							if(seq!=mRequestSeq){
								return;
							}
							if(jsonArray!=null && jsonArray.length()>0){
								for(int i=0;i<jsonArray.length();i++){
									mItems.add(jsonArray.optJSONObject(i));
								}
							}
							// The empty layout replaces the list whenever no rows exist after
							// appending, for example when the blacklist has no entries.
							if(mItems.size()>0){
								mEmptyLinearLayout.setVisibility(View.GONE);
								mListLinearLayout.setVisibility(View.VISIBLE);
							}else{
								mEmptyLinearLayout.setVisibility(View.VISIBLE);
								mListLinearLayout.setVisibility(View.GONE);
							}
							mAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Rounds totalCount / 10 up: 25 gives 2 with remainder 5, so 3; 20 gives 2; 0 gives 0, so a
	 * pull-up never asks past page 1.
	 */
	private int getPageTotal(int totalCount) {
		int total = totalCount / 10;
		if (totalCount % 10 > 0) {
			total++;
		}
		return total;
	}
	
	private OnClickListener mCancelListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row's JSON, set in getView; its "id" is the record passed to
			// upDataBlacklist.
			JSONObject json=(JSONObject) v.getTag();
			String id=json.optString("id");
			// The dialog opens before the request; every upDataBlacklist callback path closes it
			// with disDialog.
			showDialog(getString(R.string.user_info_black_tip));
			upDataBlacklist(id);
		}
	};
	
	class ViewHolder{
		TextView nameTextView;
		RelativeLayout cancelRelativeLayout;
	}
	
	/**
	 * 显示Dialog
	 * @param msg 提示语
	 */
	private void showDialog(String msg) {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(msg);
	}
	
	/**
	 * 显示Dialog 提示语
	 * @param msg 提示语
	 */
	private void setDialogMsg(String msg){
		if(mMyProgressDialog!=null){
			mMyProgressDialog.setMessage(msg);
		}
	}

	/**
	 * 显示Dialog 图片提示
	 * @param id
	 */
	private void setDialogImage(int id){
		if(mMyProgressDialog!=null){
			mMyProgressDialog.setMessageRunnable(false);
			mMyProgressDialog.setIcon(id);
		}
	}
	
	/**
	 * 延时关闭
	 */
	private void delayedDisDialog(){
		// Posts disDialog to mHandler so the dialog closes one second later on the main thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		}, 1000);
	}
	
	/**
	 * 关闭Dialog
	 */
	private void disDialog(){
		// Any exception thrown by dismiss is logged rather than passed to the caller.
		try {
			if(mMyProgressDialog!=null){
				mMyProgressDialog.dismiss();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog if it is still open when the activity is destroyed.
		disDialog();
	}
}
