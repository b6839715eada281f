/*
 * Shows a dialog with QR codes built from one serial number or a list of them, plus the nearby
 * address and the current time. When MyApplication.IS_NEW_APP is set, setImage turns each list
 * entry into a QR bitmap and setIndicator builds one page view per bitmap and the indicator dots.
 * mAdapter then cycles those views through a ViewPager with a very large page count, and the page
 * listener keeps the SN label and the active dot in step. Otherwise a single QR code is built from
 * mSn. Both buttons forward to the listener, and initDialog sets the width and back-key handling.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.util.QrCodeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 转让码
 */
public class TransferQRDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private DialogClickListener listener;        // 监听器

	private ImageView mQrImageView;              // 二维码图片
	/**
	 * Set only by the first constructor and read only by the old-layout path in onCreate.
	 */
	private String mSn;                          // SN
	private TextView mSnTextView;                // SN
	/**
	 * Set by the second constructor. Each entry needs a '-' with text after it: the part after the
	 * first '-' goes into the QR URL, while the whole entry is shown as the label.
	 */
	private ArrayList<String> mSnStrs;        // SN编号列表
	private String mAddress;                     // 地址
	private TextView mTimeTextView;              // 时间
	private TextView mAddressTextView;           // 地址

	private RelativeLayout mInstructionRelativeLayout;    // 使用说明
	private RelativeLayout mCloseRelativeLayout;          // 关闭

	private LinearLayout mPageLinearLayout;           // 页面

	private ViewPager mViewPager;                 // 二维码轮播
	/**
	 * Index of the dot that is currently enabled; onPageSelected disables it when moving on.
	 */
	private int lastIndex = 0;                // 默认为0
	private LinearLayout mViewGroup;              // 容器
	/**
	 * Holds one reusable page view per entry in mImages, so both lists have the same length, which
	 * instantiateItem relies on.
	 */
	private List<ImageView> viewPagerImageviews = new ArrayList<ImageView>();    // ViewPager界面图片
	/**
	 * With exactly two SNs, each appears twice, in the order A, B, A, B.
	 */
	private List<SnInfo> mImages = new ArrayList<>();                // 图片

	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public TransferQRDialog(Context context, String sn, String address, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		this.mSn = sn;
		this.mAddress = address;
		this.context = context;
		this.listener = listener;
	}

	public TransferQRDialog(Context context, ArrayList<String> snStrs, String address, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		this.mSnStrs = snStrs;
		this.mAddress = address;
		this.context = context;
		this.listener = listener;
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_transfer_qr);

		mQrImageView = (ImageView) findViewById(R.id.qrImageView);
		mPageLinearLayout = (LinearLayout)findViewById(R.id.pageLinearLayout);
		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		mViewGroup = (LinearLayout)findViewById(R.id.viewGroup);

		mSnTextView = (TextView) findViewById(R.id.snTextView);
		mTimeTextView = (TextView)findViewById(R.id.timeTextView);
		mAddressTextView = (TextView)findViewById(R.id.addressTextView);

		mInstructionRelativeLayout = (RelativeLayout) findViewById(R.id.instructionRelativeLayout);
		mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);

		mInstructionRelativeLayout.setOnClickListener(this);
		mCloseRelativeLayout.setOnClickListener(this);

		mAddressTextView.setText("附近:" + mAddress);
		mTimeTextView.setText(mFormat.format(System.currentTimeMillis()));

		// Paging feedback is needed only for two or more SNs, since a single code has no other
		// page to select.
		if(mSnStrs != null && mSnStrs.size() > 1) {
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// mImages may hold twice as many items as mSnStrs, so the label and the dot
					// use different moduli. With two SNs (four images), position 50001 gives image
					// 1 and dot 1, which name the same SN because the images repeat every two.
					int newPosition = position % mImages.size();
					int index = position % mSnStrs.size();
					mSnTextView.setText(mImages.get(newPosition).getSn());
					mViewGroup.getChildAt(index).setEnabled(true);
					mViewGroup.getChildAt(lastIndex).setEnabled(false);
					lastIndex = index;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		}

		if(MyApplication.IS_NEW_APP) {		//显示新界面
			mQrImageView.setVisibility(View.GONE);
			mPageLinearLayout.setVisibility(View.VISIBLE);

			// Does nothing when the list is null or empty, as with the single-SN constructor, so
			// no label is set and the pager stays empty.
			setImage();
			if(mImages.size() > 0) {
				mSnTextView.setText(mImages.get(0).getSn());
			}
			if(mImages.size() > 1) {
				// The start page is a multiple of the image count, so it shows image 0 to match
				// dot 0 and the label, and it leaves room to swipe both ways. It is the largest
				// such multiple not above half of getCount().
				int start = mAdapter.getCount() / 2;
				// getCount() is 100000, so start is 50000; three images give 50000 - 2 = 49998,
				// and four give 50000.
				mViewPager.setCurrentItem(start - start % mImages.size()); // 无限轮播
				// Sets dot 0 again after setCurrentItem. If the listener runs for that page, index
				// and lastIndex are both 0, so it enables and then disables the same dot.
				mViewGroup.getChildAt(0).setEnabled(true);
			}
		} else {
			mQrImageView.setVisibility(View.VISIBLE);
			mPageLinearLayout.setVisibility(View.GONE);

			// Old layout: appends the full serial to the URL, whereas the list path uses only the
			// part after '-'.
			String url = "https://qr.example/code/" + mSn;
			mSnTextView.setText("SN：" + mSn);

			Resources res = context.getResources();
			int imageWidth = res.getDimensionPixelSize(R.dimen.qr_image_width);
			Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_qr_logo_icon);
			Bitmap bitmap = QrCodeUtil.createQRCodeWithLogo(url, imageWidth, mBitmap);
			mQrImageView.setImageBitmap(bitmap);
		}
		initDialog(context);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.instructionRelativeLayout :				// 使用说明
				// The instruction row passes the fixed content "0". Neither button dismisses the
				// dialog here; that is left to the listener.
				listener.onRightBtnClick(this, "0");
				break;
			case R.id.closeRelativeLayout:						// 关闭
				listener.onLeftBtnClick(this);
				break;
		}
	}

	/**
	 * 记录SN,Bitmap
	 */
	class SnInfo {
		/**
		 * The full list entry, shown as the page label.
		 */
		private String sn;
		private Bitmap bitmap;

		public SnInfo(String sn, Bitmap bitmap) {
			super();
			this.sn = sn;
			this.bitmap = bitmap;
		}
		public void setSn(String sn) {
			this.sn = sn;
		}
		public String getSn() {
			return sn;
		}
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	/**
	 * 设置二维码图片
	 */
	private void setImage() {

		if(mSnStrs != null && mSnStrs.size() > 0) {
			// Two SNs are loaded twice because the ViewPager keeps the current page and its
			// neighbours attached, and an ImageView can have only one parent. With two views both
			// neighbours would need the same view; with four they never do.
			if(mSnStrs.size() == 2) {
				for(int i=0; i<mSnStrs.size() * 2; i++) {

					// i % size walks the list twice, so i = 0..3 gives entries 0, 1, 0, 1.
					String url = "https://qr.example/code/" + mSnStrs.get(i % mSnStrs.size()).split("-")[1];
					Resources res = context.getResources();
					int imageWidth = res.getDimensionPixelSize(R.dimen.qr_image_width);
					Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_qr_logo_icon);
					Bitmap bitmap = QrCodeUtil.createQRCodeWithLogo(url, imageWidth, mBitmap);
					mImages.add(new SnInfo(mSnStrs.get(i % mSnStrs.size()), bitmap));
				}
			} else {
				for(int i=0; i<mSnStrs.size(); i++) {
					String url = "https://qr.example/code/" + mSnStrs.get(i).split("-")[1];
					Resources res = context.getResources();
					int imageWidth = res.getDimensionPixelSize(R.dimen.qr_image_width);
					Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_qr_logo_icon);
					Bitmap bitmap = QrCodeUtil.createQRCodeWithLogo(url, imageWidth, mBitmap);
					mImages.add(new SnInfo(mSnStrs.get(i), bitmap));
				}
			}

			// Must run before setAdapter, because instantiateItem reads the page views that
			// setIndicator creates.
			setIndicator();		// 设置指示器
			mViewPager.setAdapter(mAdapter);
		}
	}

	/**
	 * 设置指示器
	 */
	private void setIndicator() {

		// With two SNs there are four page views but only two dots, one per distinct SN, matching
		// index in onPageSelected.
		if(mSnStrs.size() == 2) {
			for (int i = 0; i < mImages.size(); i++) {
				ImageView mImageview = new ImageView(context);
				viewPagerImageviews.add(mImageview);
			}
			for (int i = 0; i < 2; i++) {
				ImageView point = new ImageView(context);
				point.setBackgroundResource(R.drawable.point_selector);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				Resources res = context.getResources();
				int pointDistance = res.getDimensionPixelSize(R.dimen.welcome_point_margin);
				layoutParams.leftMargin = pointDistance;
				point.setLayoutParams(layoutParams);
				mViewGroup.addView(point);
				if(i == 0) {
					point.setEnabled(true);
				}else {
					point.setEnabled(false);
				}
			}
		} else {
			// Otherwise each image gets one page view and one dot, and only the first dot starts
			// enabled.
			for (int i = 0; i < mImages.size(); i++) {
				ImageView mImageview = new ImageView(context);
				viewPagerImageviews.add(mImageview);

				ImageView point = new ImageView(context);
				point.setBackgroundResource(R.drawable.point_selector);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				Resources res = context.getResources();
				int pointDistance = res.getDimensionPixelSize(R.dimen.welcome_point_margin);
				layoutParams.leftMargin = pointDistance;
				point.setLayoutParams(layoutParams);
				mViewGroup.addView(point);

				if(i == 0) {
					point.setEnabled(true);
				}else {
					point.setEnabled(false);
				}
			}
		}
	}

	/**
	 * 初始化dialog
	 */
	private void initDialog(Context context) {

		setCanceledOnTouchOutside(false);
		setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// A repeat count of 0 limits this to the first back event, so holding the key
				// sends no further dismisses; other keys are left unhandled.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

		Display d = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Divides before multiplying: a 1080-pixel-wide display gives 1080 / 13 = 83, then 83 * 12
		// = 996 pixels.
		lp.width = (d.getWidth() / 13) * 12;
		getWindow().setAttributes(lp);
	}

	/**
	 * 自定义按钮点击事件
	 */
	public interface DialogClickListener {

		void onRightBtnClick(Dialog dialog, String content);

		void onLeftBtnClick(Dialog dialog);
	}

	private PagerAdapter mAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			// Two or more images give a fixed 100000 pages for endless swiping; with zero or one
			// image the count equals the image count, so a single code cannot scroll.
			return mImages.size() > 1 ? 100000 : mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity check
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Maps the large page number onto the real views: with four views, page 49998 uses
			// view 2.
			position %= viewPagerImageviews.size(); // 无限轮播
			ImageView image = viewPagerImageviews.get(position);
			//绑定上面ViewPager要显示的图片
			image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			// position is already below the view count and both lists have the same length, so
			// this takes the bitmap for the same entry.
			image.setImageBitmap(mImages.get(position % viewPagerImageviews.size()).getBitmap());
			// A reused view may still be attached from an earlier page, and addView throws for a
			// child that already has a parent, so it is removed first.
			ViewParent parent = image.getParent();
			if(parent != null) {
				ViewGroup group = (ViewGroup) parent;
				group.removeView(image);
			}
			container.addView(image);
			return image;
		}
	};
}
