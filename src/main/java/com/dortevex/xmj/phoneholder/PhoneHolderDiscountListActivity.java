/*
 * Lists discount entries in a pull-to-refresh list and opens the discount screen when a row is
 * tapped. The adapter serves rows straight from mItems, so the list is only as long as that list.
 * Each row inflates the same item layout and binds no per-item fields. onCreate wires the adapter
 * and registers the activity itself as the click listener.
 */
package com.dortevex.xmj.phoneholder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhoneHolderDiscountListActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	class ViewHolder {

	}
	private PullToRefreshListView mListView;
	private List<JSONObject> mItems = new ArrayList<JSONObject>();
	/**
	 * The row count follows mItems.size(), and each row's id is simply its position, so ids shift
	 * if items are inserted or removed.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when no recycled view is passed in; recycled views
			// carry their ViewHolder in the tag, so the tag must be set on every fresh view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_phone_holder_discount, null);
                convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.phone_holder_discount_list_title);
		setContentView(R.layout.activity_phone_holder_discount_list);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		// Clicks reach onItemClick below because this activity implements the listener.
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	    // The tapped position and id are ignored, so every row opens the same screen with no
	    // extras.
	    startActivity(new Intent(this, PhoneHolderDiscountActivity.class));
	}

}
