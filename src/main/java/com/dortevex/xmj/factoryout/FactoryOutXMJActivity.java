/*
 * Shows a list of device rows held in mDevices through a row-recycling adapter, and opens the QR
 * scanning screen for a result when the add area is tapped. The adapter reads mDevices directly,
 * so that one field ties the list's contents to the rows on screen.
 */
package com.dortevex.xmj.factoryout;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FactoryOutXMJActivity extends BaseActivity{

    private ListView mBoxGridView;
    private RelativeLayout mAddDeviceRelativeLayout;

    /**
     * Passed to startActivityForResult and handed back with the scanner's result, so the result
     * can be matched to this request.
     */
    private static final int REQUEST_MAC_CODE = 880;

    /**
     * The adapter keeps no copy of this list, so after changing it notifyDataSetChanged must be
     * called for the rows to refresh.
     */
    List<JSONObject> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle("装箱设备");
        setContentView(R.layout.activity_factory_out_xmj);

        mBoxGridView = (ListView) findViewById(R.id.boxGridView);
        // mAdapter is set by a field initialiser, which runs before onCreate, so it is already
        // non-null here.
        mBoxGridView.setAdapter(mAdapter);

        mAddDeviceRelativeLayout = (RelativeLayout) findViewById(R.id.addDeviceRelativeLayout);
        mAddDeviceRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FactoryOutXMJActivity.this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
            }
        });
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // The row is inflated and its four views looked up only when no recycled row is given;
            // a recycled row brings its holder back through its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_factory_box_device, null);
                holder.numTextView = (TextView) view.findViewById(R.id.numTextView);
                holder.snTextView = (TextView) view.findViewById(R.id.snTextView);
                holder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
                holder.phoneTextView = (TextView) view.findViewById(R.id.phoneTextView);

                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            return view;
        }
    };

    class ViewHolder{
        TextView numTextView;
        TextView snTextView;
        TextView timeTextView;
        TextView phoneTextView;
    }
}
