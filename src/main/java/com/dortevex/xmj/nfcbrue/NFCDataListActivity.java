/*
 * Shows the strings in NFCMainActivity.mNFCDataList as a plain list, one row per entry. The
 * adapter reads that shared static list on every call rather than keeping a copy. What the screen
 * shows therefore depends on what the list holds whenever the ListView asks for rows.
 */
package com.dortevex.xmj.nfcbrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class NFCDataListActivity extends BaseActivity {
    private ListView mListview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("卡数据");
        setContentView(R.layout.activity_nfc_data_list);

        mListview = (ListView) findViewById(R.id.listview);
        mListview.setAdapter(mAdapter);
    }



    /**
     * The count, items and row text all come straight from the shared static list, and each item
     * id is just its position.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return NFCMainActivity.mNFCDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return NFCMainActivity.mNFCDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            ViewHolder holdre = null;
            // A recycled row carries its ViewHolder in the tag. findViewById therefore runs only
            // when a row is first inflated.
            if (v == null) {

                holdre = new ViewHolder();
                v = getLayoutInflater().inflate(
                        R.layout.item_text, null);

                holdre.textView = (TextView) v.findViewById(R.id.textView);

                v.setTag(holdre);
            } else {
                holdre = (ViewHolder) v.getTag();
            }

            String data = NFCMainActivity.mNFCDataList.get(i);
            holdre.textView.setText(data);

            return v;
        }
    };


    /**
     * Caches the row's TextView so recycled rows can skip the lookup.
     */
    class ViewHolder {
        TextView textView;
    }
}
