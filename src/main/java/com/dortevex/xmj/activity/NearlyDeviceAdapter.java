/*
 * Binds a list of JSON records to list rows, filling name, address and distance text in one of
 * three ways chosen by the type given to setList. Each row's navigation area, when tapped, hands
 * that row's record to a registered OnLocationStateListener. Rows are recycled through a
 * ViewHolder kept in the view's tag. One shared click listener reads the record from the clicked
 * view's tag, so each bind must set that tag for a click to report the right item.
 */
package com.dortevex.xmj.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.LocationUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class NearlyDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied, so getCount and getView read whatever list was last passed to
     * the constructor or setList.
     */
    private ArrayList<JSONObject> mList = new ArrayList<JSONObject>();
    /**
     * Only controls whether each row's status block is visible; it is true by default.
     */
    private boolean isShowStatus = true;
    private OnLocationStateListener mOnLocationStateListener;
    /**
     * Picks the binding branch in getView: 1 or 2 read a nested placeExt object, 3 shows product
     * name and serial, and any other value shows a label chosen by producttype, including the
     * default 0 before setList is called.
     */
    private int selectorType;
    /**
     * Shared by every row; it finds the record through the tag that getView sets on the navigation
     * view, and ignores the click when no listener is registered.
     */
    private View.OnClickListener navClicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject jsonObject = (JSONObject) v.getTag();
            if (mOnLocationStateListener != null) {
                mOnLocationStateListener.onLocationListener(jsonObject);
            }
        }
    };

    public NearlyDeviceAdapter(Context context, ArrayList<JSONObject> mList) {
        this.context = context;
        this.mList = mList;
    }

    public void setOnLocationStateListener(OnLocationStateListener onLocationStateListener) {
        mOnLocationStateListener = onLocationStateListener;
    }

    /**
     * Replaces the list and the type together before notifying, so rows on screen are rebound
     * under the new type.
     */
    public void setList(ArrayList<JSONObject> mList, int type) {
        this.mList = mList;
        selectorType = type;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so rows already on screen change only once they are bound
     * again.
     */
    public void setShowStatus(boolean showStatus) {
        isShowStatus = showStatus;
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
        // The position doubles as the id, so ids change when setList replaces or reorders records.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // With no recycled row, inflate one and cache its child views in a ViewHolder on the
        // view's tag, so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_new_main_device, null);
            viewHolder = new ViewHolder();
            viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
            viewHolder.distanceTextView = (TextView) convertView.findViewById(R.id.distanceTextView);
            viewHolder.navigationImageView = (RelativeLayout) convertView.findViewById(R.id.navigationImageView);
            //布局
            viewHolder.statusLinearLayout = (LinearLayout) convertView.findViewById(R.id.statusLinearLayout);
            viewHolder.xmjLinearLayout = (LinearLayout) convertView.findViewById(R.id.xmjLinearLayout);
            viewHolder.xmjRentImageView = (ImageView) convertView.findViewById(R.id.xmjRentImageView);
            viewHolder.xmjRentTextView = (TextView) convertView.findViewById(R.id.xmjRentTextView);
            viewHolder.xmjReturnImageView = (ImageView) convertView.findViewById(R.id.xmjReturnImageView);
            viewHolder.xmjReturnTextView = (TextView) convertView.findViewById(R.id.xmjReturnTextView);
            viewHolder.umbrellaLinearLayout = (LinearLayout) convertView.findViewById(R.id.umbrellaLinearLayout);
            viewHolder.umbrellaRentImageView = (ImageView) convertView.findViewById(R.id.umbrellaRentImageView);
            viewHolder.umbrellaRentTextView = (TextView) convertView.findViewById(R.id.umbrellaRentTextView);
            viewHolder.umbrellaReturnImageView = (ImageView) convertView.findViewById(R.id.umbrellaReturnImageView);
            viewHolder.umbrellaReturnTextView = (TextView) convertView.findViewById(R.id.umbrellaReturnTextView);
            viewHolder.convenienceLinearLayout = (LinearLayout) convertView.findViewById(R.id.convenienceLinearLayout);
            viewHolder.convenienceRentImageView = (ImageView) convertView.findViewById(R.id.convenienceRentImageView);
            viewHolder.convenienceTextView = (TextView) convertView.findViewById(R.id.convenienceTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // An exception while binding is caught and printed, so a row that fails part-way keeps the
        // text left from its earlier use.
        try {
            //判断是否显示雨伞小魔夹状态
            viewHolder.statusLinearLayout.setVisibility(isShowStatus ? View.VISIBLE : View.GONE);
            // Every row gets the same fixed drawable icon, whatever the record holds.
            ImageLoaderUtil.getInstance().disPlayRoundIcon(context, "drawable://2131165796", viewHolder.iconImageView);

            JSONObject jsonObject = (JSONObject) getItem(position);
            // Example: with type 2 and the record {placeExt:{name, address, distance:1500}}, the
            // row shows the nested name and address, and the distance text is
            // getDistanceForKm(1500); optInt gives 0 when distance is missing.
            if (selectorType == 1 || selectorType == 2) {
                JSONObject place = jsonObject.optJSONObject("placeExt");
                viewHolder.nameTextView.setText(place.optString("name"));
                viewHolder.addressTextView.setText(place.optString("address"));
                viewHolder.distanceTextView.setText(LocationUtil.getDistanceForKm(place.optInt("distance")));
            } else if (selectorType == 3) {
                viewHolder.nameTextView.setText(jsonObject.optString("productname") + "(" + jsonObject.optString("articleequipmentsn") + ")");
                viewHolder.addressTextView.setText(jsonObject.optString("address"));
                viewHolder.distanceTextView.setText(LocationUtil.getDistanceForKm(jsonObject.optInt("distance")));
            } else {
                // The comparison ignores case, so any casing of phoneholder picks the first label;
                // every other value, including a missing key, picks the second.
                if (jsonObject.optString("producttype").equalsIgnoreCase("phoneholder")) {
                    viewHolder.nameTextView.setText("需要小魔夹");
                } else {
                    viewHolder.nameTextView.setText("需要雨伞");
                }
                viewHolder.addressTextView.setText(jsonObject.optString("address"));
                viewHolder.distanceTextView.setText(LocationUtil.getDistanceForKm(jsonObject.optInt("distance")));
            }
            // Recycled rows still carry the previous record's tag, so it is reset on every bind
            // before clicks are read.
            viewHolder.navigationImageView.setTag(jsonObject);
            viewHolder.navigationImageView.setOnClickListener(navClicListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public interface OnLocationStateListener {
        public void onLocationListener(JSONObject jsonObject);
    }

    class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView;
        TextView addressTextView;
        TextView distanceTextView;
        RelativeLayout navigationImageView;
        //布局
        LinearLayout statusLinearLayout;
        LinearLayout xmjLinearLayout;
        ImageView xmjRentImageView;
        TextView xmjRentTextView;
        ImageView xmjReturnImageView;
        TextView xmjReturnTextView;
        LinearLayout umbrellaLinearLayout;
        ImageView umbrellaRentImageView;
        TextView umbrellaRentTextView;
        ImageView umbrellaReturnImageView;
        TextView umbrellaReturnTextView;
        LinearLayout convenienceLinearLayout;
        ImageView convenienceRentImageView;
        TextView convenienceTextView;
    }
}
