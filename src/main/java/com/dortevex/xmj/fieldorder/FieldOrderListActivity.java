/*
 * Shows a list screen with summary TextViews above a list that can be pulled from both ends, and
 * opens the details screen when a row is tapped. onCreate looks up the views, attaches an
 * OrderAdapter and registers this activity as the item-click listener. It also registers a refresh
 * listener and a pull-event listener. Each pull hides the spinner after two seconds, and a pull
 * from the top also resets the page counter. The adapter renders its own copy of the rows, which
 * setItems supplies. Three empty rows are seeded at the end of onCreate.
 */
package com.dortevex.xmj.fieldorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class FieldOrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Row data owned by the activity; OrderAdapter displays a copy made in setItems, not this list
	 * itself.
	 */
	private ArrayList<JSONObject> mItems=new ArrayList<JSONObject>();
	private OrderAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Summary views from the activity layout, looked up once in onCreate.
	 */
	private TextView mDayProfitTextView;
	private TextView mDayTypeTextView;
	private TextView mAllProfitTextView;
	private TextView mOrderNumberTextView;
	/**
	 * Page counter; a pull from the top sets it back to 1.
	 */
	private int mLastPage;
	private int mToltal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(getString(R.string.field_order_list_title));
		setContentView(R.layout.activity_field_order_list);
		mAdapter=new OrderAdapter();
		mDayProfitTextView = (TextView) findViewById(R.id.dayProfitTextView);
		mDayTypeTextView = (TextView) findViewById(R.id.dayTypeTextView);
		mAllProfitTextView = (TextView) findViewById(R.id.allProfitTextView);
		mOrderNumberTextView = (TextView) findViewById(R.id.orderNumberTextView);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		// The activity itself handles taps, through onItemClick below.
		mListView.setOnItemClickListener(this);
		// BOTH allows pulling down from the top and pulling up from the bottom; each listener
		// tells them apart with getCurrentMode.
		mListView.setMode(Mode.BOTH);// 改变UI样式
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));// 上拉
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				switch (refreshView.getCurrentMode()) {
					case PULL_FROM_START:
						mLastPage=1;
						mItems.clear();
						// The no-argument Handler binds to the UI thread that runs onRefresh, so
						// onRefreshComplete runs there two seconds later.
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
		// Switches the label to match the drag direction, so a pull from the top and a pull from
		// the bottom show different prompts.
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
		
		// Seeds three empty JSONObjects so the list renders three rows on first display.
		mItems.clear();
		mItems.add(new JSONObject());
		mItems.add(new JSONObject());
		mItems.add(new JSONObject());
		mAdapter.setItems(mItems);
	}
	
	class OrderAdapter extends BaseAdapter {
		private ArrayList<JSONObject> items=new ArrayList<JSONObject>();
		
		/**
		 * Clears the adapter's list, copies the given items into it, then calls
		 * notifyDataSetChanged so the ListView redraws.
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
				convertView=getLayoutInflater().inflate(R.layout.item_field_order_list, null);
				holder=new ViewHolder();
				holder.nameTextView=(TextView) convertView.findViewById(R.id.nameTextView);
				holder.snTextView=(TextView) convertView.findViewById(R.id.snTextView);
				holder.timeTextView=(TextView) convertView.findViewById(R.id.timeTextView);
				holder.cityTextView=(TextView) convertView.findViewById(R.id.cityTextView);
				holder.moneyTextView=(TextView) convertView.findViewById(R.id.moneyTextView);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds the five child views of one row so recycled rows can reuse them.
	 */
	class ViewHolder{
		TextView nameTextView;
		TextView snTextView;
		TextView timeTextView;
		TextView cityTextView;
		TextView moneyTextView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The Intent carries no extras, so every row opens the same details screen.
		startActivity(new Intent(this,FieldOrderDetailsActivity.class));
	}
}
