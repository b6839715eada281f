/*
 * Shows the signed-in user's friends in a pull-to-refresh list that loads ten per page from the
 * server. Pulling down clears the list, bumps mGeneration and reloads page 1. Pulling up asks for
 * the next page while mLastPage is below mToltal, the page count derived from the server's total.
 * Each response is appended to mItems on the main thread only if its generation still matches, and
 * a failed page steps mLastPage back through restorePage. Tapping a row opens a private chat,
 * tapping its icon opens FriendDetailsActivity in blacklist mode, and the toolbar's right button
 * opens NewFriendActivity.
 */
package com.dortevex.xmj.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友列表界面
 */
public class FriendListActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private PullToRefreshListView mListView;
    private LinearLayout mEmptyLinearLayout;
    private LinearLayout mListLinearLayout;

    /**
     * Backing list for mAdapter; it is changed only on the main thread, in onCreate, the refresh
     * handler and runOnUiThread callbacks.
     */
    private List<JSONObject> mItems = new ArrayList<>();

    /**
     * Highest page requested so far; pages count from 1.
     */
    private int mLastPage;
    /**
     * Page count that getPageTotal computes from the last accepted response; it is 0 until one
     * arrives, so an earlier pull-up requests nothing.
     */
    private int mToltal;
    /**
     * Bumped on every pull-down so that responses to earlier requests are ignored.
     */
    private int mGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.friend_list_title);
        setContentView(R.layout.activity_friend_list);
        setRightButtonText(R.string.friend_list_new_frient);
        mListLinearLayout = (LinearLayout)findViewById(R.id.listLinearLayout);
        mListView = (PullToRefreshListView)findViewById(R.id.listview);
        mEmptyLinearLayout = (LinearLayout)findViewById(R.id.emptyLinearLayout);

        mListView.setAdapter(mAdapter);
        // BOTH enables pull-down to reload and pull-up to fetch the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // The generation is bumped before the new request so that responses still
                        // in flight for the old list fail the check and are dropped instead of
                        // being appended to the cleared list.
                        mLastPage = 1;
                        mGeneration++;
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
                        friendList("1");
                        // The refresh indicator is hidden after a fixed 2000 ms, not when the
                        // response arrives.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // With 25 friends getPageTotal gives 3, so pull-ups ask for pages 2 and 3
                        // and then nothing more. The page number is incremented before the
                        // request, so quick repeated pulls each ask for a different page.
                        if (mLastPage < mToltal) {
                            friendList(Integer.toString(++mLastPage));
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    default:
                        break;
                }
            }
        });

        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Sets the label text to match the direction being pulled.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    default:
                        break;
                }
            }
        });
        mListView.setOnItemClickListener(this);

        // First load; mGeneration is still 0 here, so this response is accepted unless a pull-down
        // happens before it returns.
        mLastPage = 1;
        mItems.clear();
        friendList("1");

    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        startActivity(new Intent(this, NewFriendActivity.class));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The row's JSON comes from the parent's adapter at the clicked position; any
            // exception, such as a failed cast, is printed and no chat opens.
            final JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
            String selfId = User.get(this).getUserId();
            // The chat target is the friend's user id, with "buddynickname" used as the chat
            // title.
            String userAId = jsonObject.optString("buddyuserid");
            String userAName = jsonObject.optString("buddynickname");
            RongIM.getInstance().startPrivateChat(this, userAId, userAName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adapter over mItems that shows only the nickname in each row; the icon view carries its
     * row's JSONObject as a tag for mIconClickListener.
     */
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a view and holder are inflated only when convertView is null,
            // otherwise the holder stored in its tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_friend_list, null);
                viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            JSONObject jsonObject = mItems.get(position);
            viewHolder.nameTextView.setText(jsonObject.optString("buddynickname"));
            // Tag and listener are set on every bind, since a recycled view would otherwise still
            // point at an earlier row's data.
            viewHolder.iconImageView.setTag(jsonObject);
            viewHolder.iconImageView.setOnClickListener(mIconClickListener);
            return convertView;
        }
    };

    /**
     * Opens the details screen with EXTRA_TYPE false, which makes FriendDetailsActivity show the
     * blacklist row and read the binding "id" passed as EXTRA_JID.
     */
    private View.OnClickListener mIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JSONObject jsonObject = (JSONObject)view.getTag();
            String userId = jsonObject.optString("buddyuserid");
            String bindId = jsonObject.optString("id");
            Intent intent = new Intent(FriendListActivity.this, FriendDetailsActivity.class);
            intent.putExtra("com.dortevex.EXTRA_ID", userId);
            intent.putExtra("com.dortevex.EXTRA_JID", bindId);
            intent.putExtra("com.dortevex.EXTRA_TYPE", false);
            startActivity(intent);
        }
    };

    class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView;
    }

    /**
     * Requests one page of the user's friends with "blacklist" set to "0", 10 per page, where page
     * is a decimal string.
     */
    private void friendList(final String page){
        final Map<String,String> params = new HashMap<>();
        params.put("selfuserid", User.get(this).getUserId());
        params.put("blacklist","0");
        params.put("limit","10");
        params.put("page",page);
        params.put("token",User.get(this).getUserToken());
        // The generation at send time is captured so the success path and restorePage can compare
        // it with the current mGeneration.
        final int generation = mGeneration;
        ServiceApi.friendList(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                restorePage(page, generation);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject result = new JSONObject(response.body().string());
                    final JSONArray array = result.optJSONArray("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A pull-down since this request was sent makes the response stale, so
                            // it is dropped without touching the list or the page count.
                            if (generation != mGeneration) {
                                return;
                            }
                            // mToltal is updated from each accepted response, so a changed server
                            // total changes how far pull-up can go.
                            mToltal = getPageTotal(result.optInt("totalCount"));
                            // A missing or empty "result" array adds nothing, but the adapter is
                            // still notified and the empty/list views are still switched below.
                            if (array != null && array.length() > 0) {
                                for (int i=0;i<array.length();i++){
                                    mItems.add(array.optJSONObject(i));
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            // The empty view is shown only when no items are held, either after a
                            // fresh load or from earlier pages.
                            if (mItems.size() > 0) {
                                mEmptyLinearLayout.setVisibility(View.GONE);
                                mListLinearLayout.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                                mListLinearLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    // A failure to read or parse the body is handled like a network failure.
                    restorePage(page, generation);
                }
            }
        });
    }

    /**
     * Steps mLastPage back when the given page could not be loaded, so a later pull-up asks again,
     * and tells the user.
     */
    private void restorePage(final String page, final int generation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rollback happens only when this page is still the latest one requested in the
                // same generation and is beyond page 1. For example, if page 3 fails while
                // mLastPage is 3 it becomes 2, but if page 4 has been requested since, nothing
                // changes. The toast shows in every case.
                if (generation == mGeneration && mLastPage > 1
                        && Integer.toString(mLastPage).equals(page)) {
                    mLastPage--;
                }
                Toast.makeText(getApplication(), R.string.user_info_contral_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ceiling division by the page size of 10: a total of 25 gives 2 full pages plus a remainder
     * of 5, so 3; a total of 20 gives 2; a total of 0 gives 0.
     */
    private int getPageTotal(int total){
        int page = total/10;
        if (total%10>0){
            page += 1;
        }
        return page;
    }
}
