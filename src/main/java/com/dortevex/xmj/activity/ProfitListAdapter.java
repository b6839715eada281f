/*
 * Shows earnings records one per row, labelling each by its gainerrole and printing its amount
 * followed by a fixed suffix. setValue swaps in a new list and notifies the view, and rows are
 * recycled through a ViewHolder stored in each row's tag.
 */
package com.dortevex.xmj.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortevex.xmj.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfitListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty so getCount is 0 until setValue is first called; setValue replaces the
     * reference rather than copying the list.
     */
    private ArrayList<JSONObject> list=new ArrayList<JSONObject>();
    public ProfitListAdapter(Context context){
        this.context=context;
    }
    public void setValue(ArrayList<JSONObject> jsonObjects){
        list=jsonObjects;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder  viewHolder;
        // Inflate and cache the two text views only for a new row; a recycled row brings its
        // ViewHolder back through its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_new_investor_main_profit_list, null);
            viewHolder.typeTextView     = (TextView) convertView.findViewById(R.id.typeTextView);
            viewHolder.moneyTextView    = (TextView) convertView.findViewById(R.id.moneyTextView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
       try {
           JSONObject jsonObject=list.get(position);
           // optString yields an empty string for a missing key, so records without gainerrole get
           // the default label, as unknown roles do.
           switch (jsonObject.optString("gainerrole")){
               case "agent":
                   viewHolder.typeTextView.setText("代理人收益：");
                   break;
               case "partner":
                   viewHolder.typeTextView.setText("城市合伙人收益：");
                   break;
               case "superior":
                   viewHolder.typeTextView.setText("一级收益：");
                   break;
               case "presuper":
                   viewHolder.typeTextView.setText("二级收益：");
                   break;
               case "investor":
                   viewHolder.typeTextView.setText("投资人收益：");
                   break;
               case "platform"://平台
                   viewHolder.typeTextView.setText("平台收益：");
                   break;
               default:
                   viewHolder.typeTextView.setText("收益：");
           }
           // The amount is shown as its raw string, so 12.5 is printed as 12.5 followed by the
           // suffix, with no rounding or formatting.
           viewHolder.moneyTextView.setText(jsonObject.optString("amount")+"元");
       }catch (Exception e){
           e.printStackTrace();
       }
        return convertView;
    }
    class ViewHolder{
        TextView typeTextView;
        TextView moneyTextView;
    }
}
