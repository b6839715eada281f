/*
 * Lists search results as rows of name and address built from JSON records. Each row has a
 * location area that, when tapped, reports its record to a registered OnLocationStateListener. A
 * single click listener serves all rows and finds the record through the tag set on the location
 * view in getView, so rebinding a recycled row also retargets its click.
 */
package com.dortevex.xmj.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {
    private Context context;
    /**
     * Replaced by reference in the constructor and in setList; changes made to the list directly
     * need notifyDataSetChanged before the view shows them.
     */
    private List<JSONObject> mList = new ArrayList<JSONObject>();
    private OnLocationStateListener mOnLocationStateListener;
    /**
     * Reads the tapped row's record from the view tag and does nothing when no listener has been
     * set.
     */
    private View.OnClickListener mLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject jsonObject = (JSONObject) v.getTag();
            if (mOnLocationStateListener != null) {
                mOnLocationStateListener.onLocationListener(jsonObject);
            }
        }
    };

    public SearchAdapter(Context context, List<JSONObject> mList) {
        this.context = context;
        this.mList = mList;
    }

    public void setList(List<JSONObject> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }

    public void setOnLocationStateListener(OnLocationStateListener stateListener) {
        this.mOnLocationStateListener = stateListener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Inflate a row and cache its views only when no recycled view is given; otherwise reuse
        // the ViewHolder from the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_main_search, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.address = (TextView) view.findViewById(R.id.address);
            viewHolder.locationRelativeLayout = (RelativeLayout) view.findViewById(R.id.locationRelativeLayout);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        try {
            // If a position at or past the list's end is asked for, the row is returned without
            // binding, keeping its old content.
            if (i < mList.size()) {
                JSONObject jsonObject = (JSONObject) getItem(i);
                viewHolder.name.setText(jsonObject.optString("name"));
                viewHolder.address.setText(jsonObject.optString("address"));
                // Reset on every bind, because the shared listener reads the record from this tag
                // and recycled rows keep the previous one.
                viewHolder.locationRelativeLayout.setTag(jsonObject);
                viewHolder.locationRelativeLayout.setOnClickListener(mLocationClickListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Receives the full JSON record of the row whose location area was tapped.
     */
    public interface OnLocationStateListener {
        public void onLocationListener(JSONObject jsonObject);
    }

    class ViewHolder {
        TextView name;
        TextView address;
        RelativeLayout locationRelativeLayout;
    }
}
