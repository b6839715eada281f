/*
 * Checks that the More grid's "fieldorder" tile opens the place order list with three orders, and
 * that tapping the first order row opens its details screen under the details title.
 */
package com.dortevex.xmj.fieldorder;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.field.PlacesTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FieldOrderListActivityTest extends PlacesTestBase {

    @Test
    public void thePlaceOrdersTileListsTheOrdersAndARowOpensItsDetails() throws Exception {
        signIn("13800000003");
        FieldOrderListActivity orders = openTile("fieldorder", FieldOrderListActivity.class);
        PullToRefreshListView list = orders.findViewById(R.id.listview);
        ListAdapter rows = rows(list);
        assertEquals(3, rows.getCount());
        // Position getHeaderViewsCount() is the first order row, after the pull-to-refresh header.
        list.getRefreshableView().performItemClick(null, list.getRefreshableView().getHeaderViewsCount(), 0);
        FieldOrderDetailsActivity details = open(orders, FieldOrderDetailsActivity.class);
        assertEquals(details.getString(R.string.field_order_details_title), ((TextView) details.findViewById(R.id.title)).getText().toString());
    }
}
