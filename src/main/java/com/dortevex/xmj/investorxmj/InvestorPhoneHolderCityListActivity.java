/*
 * Shows a list of phone holders under a fixed toolbar title. The adapter reads mItems, which
 * onCreate fills with three empty JSON objects before notifying the list. Tapping a row opens
 * InvestorPhoneHolderDetailsActivity with that row's JSON text as an extra.
 */
package com.dortevex.xmj.investorxmj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InvestorPhoneHolderCityListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private EditText mSnEditText;
    private RelativeLayout mSearchRelativeLayout;
    private PullToRefreshListView mNormalListView;
    /**
     * Backing data for mAdapter. Any change to it must be followed by notifyDataSetChanged so the
     * list redraws.
     */
    private List<JSONObject> mItems = new ArrayList<>();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a row only when the list offers no recycled view, and attaches a ViewHolder
            // as the tag so later calls can fetch it from a reused view.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_inverstor_phone_holder_list, null);
                convertView.setTag(holder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("湖南 长沙");
        setContentView(R.layout.activity_investor_phone_holder_city_list);
        mSnEditText = findViewById(R.id.snEditText);
        mSearchRelativeLayout = findViewById(R.id.searchRelativeLayout);
        mNormalListView = findViewById(R.id.normalListView);

        mNormalListView.setAdapter(mAdapter);
        mNormalListView.setOnItemClickListener(this);

        mItems.add(new JSONObject());
        mItems.add(new JSONObject());
        mItems.add(new JSONObject());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    class ViewHolder {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, InvestorPhoneHolderDetailsActivity.class);
        // The item is fetched through the adapter the AdapterView reports, so the position is read
        // against what the list actually shows. Its JSON text is what the details screen parses in
        // onCreate.
        intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", parent.getAdapter().getItem(position).toString());
        startActivity(intent);
    }
}
