package com.dortevex.xmj.device;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One fetched page of a paged list: its number and its rows.
 */
public class PageDevice {

    private ArrayList<JSONObject> mItems;
    private int mPage;

    public ArrayList<JSONObject> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<JSONObject> items) {
        mItems = items;
    }

    public void setPage(int page) {
        mPage = page;
    }
}
