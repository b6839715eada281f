/*
 * Shows a pull-to-refresh list of investor rows backed by JSONObject items. onCreate wires the
 * list with its refresh and pull-label listeners, then fills mItems with three empty objects and
 * hands them to the adapter, which copies them into its own list. Pulling from either end only
 * ends the refresh spinner after two seconds, and a pull from the start also resets the page to 1
 * and clears mItems. Each row is inflated once, and its child views are cached in a ViewHolder
 * stored as the view's tag.
 */
package com.dortevex.xmj.investor;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class InvestorListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private PullToRefreshListView mListView;
    private InveatorAdapter mAdapter;
    private RelativeLayout mListViewRelativeLayout;
    private LinearLayout mEmptyLinearLayout;

    /**
     * Source list handed to the adapter. setItems copies it, so later changes here reach the rows
     * only when setItems is called again.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<>();
    /**
     * Page counter, set back to 1 on a pull from the start.
     */
    private int mLastPage;
    private int mToltal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.investor_list_title_1));
        setContentView(R.layout.activity_investor_list);

        mAdapter = new InveatorAdapter();
        mListViewRelativeLayout = findViewById(R.id.listViewRelativeLayout);
        mListView = findViewById(R.id.listview);
        mEmptyLinearLayout = findViewById(R.id.emptyLinearLayout);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // BOTH allows pulling from the top and from the bottom; the label set next is the one for
        // a bottom pull.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // getCurrentMode tells which end the user pulled from.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mLastPage = 1;
                        mItems.clear();
                        // The Handler is created on the UI thread, so after 2000 ms the Runnable
                        // runs there and ends the refresh animation.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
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
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Swaps the pull label to match the end being pulled, so each end shows its own
                // text.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });
        mItems.clear();
        // Show the list container and hide the empty view, since rows are about to be added.
        mListViewRelativeLayout.setVisibility(View.VISIBLE);
        mEmptyLinearLayout.setVisibility(View.GONE);
        // Three empty objects give the list three rows.
        mItems.add(new JSONObject());
        mItems.add(new JSONObject());
        mItems.add(new JSONObject());
        mAdapter.setItems(mItems);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    class InveatorAdapter extends BaseAdapter {
        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

        /**
         * Replaces the contents rather than the reference: it clears the adapter's own list,
         * copies every element of the passed list, then tells the ListView to redraw.
         */
        public void setItems(ArrayList<JSONObject> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Inflate only when there is no recycled view; the ViewHolder saved as the tag spares
            // the findViewById lookups when the view is reused.
            if(view == null){
               view = getLayoutInflater().inflate(R.layout.item_investor_list, null);
               ViewHolder vh = new ViewHolder();
               vh.headImageView = view.findViewById(R.id.headImageView);
               vh.nameTextView = view.findViewById(R.id.nameTextView);
               vh.cityTextView = view.findViewById(R.id.cityTextView);
               vh.xmjNumberTextView = view.findViewById(R.id.xmjNumberTextView);
               vh.orderNumberTextView = view.findViewById(R.id.orderNumberTextView);
               vh.profitTextView = view.findViewById(R.id.profitTextView);
               view.setTag(vh);
            }else{
                ViewHolder vh = (ViewHolder)view.getTag();
            }

            return view;
        }
    }

    /**
     * Holds one row's child views so a recycled row needs no new lookups.
     */
    class ViewHolder{

        ImageView headImageView;
        TextView nameTextView;
        TextView cityTextView;
        TextView xmjNumberTextView;
        TextView orderNumberTextView;
        TextView profitTextView;
    }
}
