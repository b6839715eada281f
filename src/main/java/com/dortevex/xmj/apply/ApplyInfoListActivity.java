/*
 * Shows a pull-to-refresh list of application records backed by a list of JSONObjects. onCreate
 * seeds the list with one empty JSONObject, so the adapter reports a single row. getView inflates
 * the row layout only when no recycled view is offered and keeps its child views in a ViewHolder
 * stored as the view's tag.
 */
package com.dortevex.xmj.apply;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApplyInfoListActivity extends BaseActivity{

    private PullToRefreshListView mListView;
    private LinearLayout mListLinearLayout;
    private LinearLayout mEmptyLinearLayout;
    /**
     * Backing data for the adapter. getCount and getItem read it directly, so the rows change only
     * when this list does.
     */
    private List<JSONObject> mItems = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.apply_info_list_title);
        setContentView(R.layout.activity_apply_info_list);


        // A single empty placeholder object, which makes the list show one row.
        mItems.add(new JSONObject());

        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListLinearLayout = (LinearLayout) findViewById(R.id.listLinearLayout);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.emptyLinearLayout);

        mListView.setAdapter(mAdapter);

    }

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
            // The row position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;

            // When a recycled view is offered, its holder comes back from the tag set below, so
            // findViewById runs only once per inflated row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_apply_info_list, null);
                mViewHolder = new ViewHolder();

                mViewHolder.iconImageView= (ImageView) convertView.findViewById(R.id.iconImageView);
                mViewHolder.moneyDescTextView= (TextView) convertView.findViewById(R.id.moneyDescTextView);
                mViewHolder.discountLinearLayout= (LinearLayout) convertView.findViewById(R.id.discountLinearLayout);
                mViewHolder.snTextView= (TextView) convertView.findViewById(R.id.snTextView);
                mViewHolder.xmjDescTextView= (TextView) convertView.findViewById(R.id.xmjDescTextView);
                mViewHolder.timeTextView= (TextView) convertView.findViewById(R.id.timeTextView);
                mViewHolder.typeTextView =(TextView) convertView.findViewById(R.id.typeTextView);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            return convertView;
        }

    };
    /**
     * Holds a row's child views so each one is looked up only once, when the row is inflated.
     */
    class ViewHolder{
        ImageView iconImageView;
        TextView moneyDescTextView;
        LinearLayout discountLinearLayout;
        TextView snTextView;
        TextView xmjDescTextView;
        TextView timeTextView;
        TextView typeTextView;

    }
}
