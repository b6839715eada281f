/*
 * Runs a swipeable intro of banner images with a row of dot indicators beneath. The button that
 * leaves the intro appears only on the last page. When tapped, it sets User's welcome flag to
 * true, opens NormalNewMainActivity and finishes this activity. setImage fills mImages, then
 * setIndicator builds one ImageView and one dot per image, and only after that is the adapter
 * attached. This order keeps mImages, viewPagerImageviews and the dot children of mViewGroup the
 * same length and aligned by index. The page listener uses lastIndex to move the enabled state
 * from one dot to the next.
 */
package com.dortevex.xmj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.life.user.User;
import com.dortevex.xmj.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

    private TextView mExperienceTextView;
    private ViewPager mViewPager;
    private LinearLayout mViewGroup;
    /**
     * Index of the dot currently enabled. It starts at 0 to match the first dot, which
     * setIndicator enables.
     */
    private int lastIndex = 0;

    private List<ImageView> viewPagerImageviews = new ArrayList<>();
    private List<Integer> mImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mExperienceTextView = (TextView) findViewById(R.id.experienceTextView);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewGroup = (LinearLayout) findViewById(R.id.viewGroup);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // With four images, position 3 is the last page: there the button is shown and the
                // dots are hidden, and every other page does the reverse.
                if (position == mImages.size() - 1) {
                    mExperienceTextView.setVisibility(View.VISIBLE);
                    mViewGroup.setVisibility(View.GONE);
                } else {
                    mExperienceTextView.setVisibility(View.GONE);
                    mViewGroup.setVisibility(View.VISIBLE);
                }

                // 获取当前的小圆点 并且当做上一个 设置false
                int currIndex = position % mImages.size();
                mViewGroup.getChildAt(currIndex).setEnabled(true);
                mViewGroup.getChildAt(lastIndex).setEnabled(false);
                lastIndex = currIndex;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mExperienceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes this screen from the back stack, so Back from the main screen
                // does not return to the intro.
                User.get(WelcomeActivity.this).setIsWelcome(true);
                Intent i = new Intent(WelcomeActivity.this, NormalNewMainActivity.class);
                startActivity(i);
                finish();
            }
        });

        setImage();
    }

    private void setImage() {
        mImages.add(R.drawable.ic_banner_1);
        mImages.add(R.drawable.ic_banner_2);
        mImages.add(R.drawable.ic_banner_3);
        mImages.add(R.drawable.ic_banner_4);

        // setIndicator must run before setAdapter, because instantiateItem reads
        // viewPagerImageviews, which is empty until setIndicator fills it.
        setIndicator();
        mViewPager.setAdapter(mAdapter);
    }

    private void setIndicator() {
        for (int i = 0; i < mImages.size(); i++) {
            ImageView iv = new ImageView(WelcomeActivity.this);
            viewPagerImageviews.add(iv);

            ImageView pointIV = new ImageView(WelcomeActivity.this);
            // The dots differ only in their enabled flag, which onPageSelected toggles to mark the
            // current page.
            pointIV.setBackgroundResource(R.drawable.point_selector);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The left margin, taken from a dimension resource in pixels, spaces consecutive dots
            // apart.
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.welcome_point_margin);
            pointIV.setLayoutParams(params);

            mViewGroup.addView(pointIV);

            // Only the first dot starts enabled, matching the first page and lastIndex = 0.
            if (i == 0){
                pointIV.setEnabled(true);
            } else {
                pointIV.setEnabled(false);
            }
        }

    }

    private PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own view, because instantiateItem returns the ImageView it
            // adds.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Because the two lists are the same size, the modulo gives each position its own
            // ImageView. For example, position 1 gets the second view.
            ImageView iv = viewPagerImageviews.get(position % viewPagerImageviews.size());

            iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setBackgroundResource(mImages.get(position));
            // A view can have only one parent, and adding one that is already attached throws
            // IllegalStateException. The view is therefore detached before being added to the
            // container.
            ViewParent vp = iv.getParent();
            if (vp != null){
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(iv);
            }

            ((ViewGroup) container).addView(iv);
            return iv;
        }

        // Pages are never removed from the container here. That is why instantiateItem has to
        // detach a view before adding it again.
        @Override
        public void destroyItem(View container, int position, Object object) {

        }
    };
}
