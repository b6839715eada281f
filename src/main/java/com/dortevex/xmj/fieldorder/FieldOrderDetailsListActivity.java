/*
 * Shows a scrollable list that can be pulled from both ends. onCreate wires the list to a
 * DetailAdapter, a refresh listener and a pull-event listener, then seeds the rows. The refresh
 * listener branches on the direction the user pulled, and both branches post onRefreshComplete two
 * seconds later to hide the spinner. The pull-event listener swaps the pull label to match the
 * direction. The adapter keeps its own copy of the rows, which it receives through setItems.
 */
package com.dortevex.xmj.fieldorder;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class FieldOrderDetailsListActivity extends BaseActivity{
	/**
	 * The activity's own row list; the adapter only sees a copy, so edits here reach the screen
	 * after setItems is called again.
	 */
	private ArrayList<JSONObject> mItems=new ArrayList<JSONObject>();
	private DetailAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Last page number loaded; a pull from the top resets it to 1.
	 */
	private int mLastPage;
	private int mToltal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(getString(R.string.field_order_details_list_title));
		setContentView(R.layout.activity_field_order_details_list);
		mAdapter=new DetailAdapter();
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
		// Mode.BOTH enables pulling from the top and from the bottom; getCurrentMode in the
		// listeners reports which of the two fired.
		mListView.setMode(Mode.BOTH);
		// The label starts as the pull-up text, and onPullEvent switches it while the user drags.
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));// 上拉
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				switch (refreshView.getCurrentMode()) {
					case PULL_FROM_START:
						mLastPage=1;
						mItems.clear();
						// A Handler built with no looper uses the calling thread's looper, here
						// the UI thread, so the spinner is hidden on that thread 2000 ms after the
						// pull.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.onRefreshComplete();
							}
						}, 2000);
						break;
					case PULL_FROM_END:
						int page=mLastPage+1;
						int totalCount=mToltal;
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
		
		// Three empty JSONObjects are added so the list shows three rows built from the row
		// layout.
		mItems.clear();
		mItems.add(new JSONObject());
		mItems.add(new JSONObject());
		mItems.add(new JSONObject());
		mAdapter.setItems(mItems);
	}
	
	class DetailAdapter extends BaseAdapter {
		private ArrayList<JSONObject> items=new ArrayList<JSONObject>();
		
		/**
		 * Copies the caller's list and then notifies, so the caller may clear or reuse its list
		 * afterwards without changing what is displayed.
		 */
		public void setItems(ArrayList<JSONObject> items){
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.item_field_order_details_list, null);
				holder=new ViewHolder();
				holder.moneyTextView=(TextView) convertView.findViewById(R.id.moneyTextView);
				holder.snTextView=(TextView) convertView.findViewById(R.id.snTextView);
				holder.timeTextView=(TextView) convertView.findViewById(R.id.timeTextView);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the row's child views so a recycled row can reuse them without looking them up again.
	 */
	class ViewHolder{
		TextView moneyTextView;
		TextView snTextView;
		TextView timeTextView;
	}
}
