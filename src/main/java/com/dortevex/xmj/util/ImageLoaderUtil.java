/*
 * Wraps the Universal Image Loader singleton. A lazily created ImageLoaderUtil holds three option
 * sets that share placeholders and caching and differ only in how the bitmap is drawn. Every
 * display call first initialises the loader with the default configuration if it is not yet
 * initialised.
 */
package com.dortevex.xmj.util;

import android.content.Context;
import android.widget.ImageView;

import com.dortevex.xmj.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Shows pictures from a URL (or "drawable://<id>") in an image view: round for portraits, with
 * rounded corners, or as they are.
 */
public class ImageLoaderUtil {

    /**
     * Because this field is public and static, other code can use the loader directly and skip the
     * initialisation check in display.
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    private static ImageLoaderUtil sInstance;

    /** Pictures as they are, cached. */
    public DisplayImageOptions options2 = options().build();
    private final DisplayImageOptions mCircularOptions = options().displayer(new CircleBitmapDisplayer()).build();
    /**
     * 12 is the corner radius in pixels.
     */
    private final DisplayImageOptions mRoundOptions = options().displayer(new RoundedBitmapDisplayer(12)).build();

    public static ImageLoaderUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoaderUtil();
        }
        return sInstance;
    }

    /**
     * The same drawable covers loading, failure and an empty uri, and results are cached both in
     * memory and on disk.
     */
    private static DisplayImageOptions.Builder options() {
        return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_head_icon_1)
                .showImageOnFail(R.drawable.ic_head_icon_1).showImageForEmptyUri(R.drawable.ic_head_icon_1)
                .cacheInMemory(true).cacheOnDisk(true);
    }

    private void display(Context context, String uri, ImageView imageView, DisplayImageOptions options) {
        if (!imageLoader.isInited()) {
            // The application context is used so the loader does not keep the calling activity. A
            // configuration initialised elsewhere before this call is left in place.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        imageLoader.displayImage(uri, imageView, options);
    }

    public void disCircularIcon(Context context, String uri, ImageView imageView) {
        display(context, uri, imageView, mCircularOptions);
    }

    public void disPlayRoundIcon(Context context, String uri, ImageView imageView) {
        display(context, uri, imageView, mRoundOptions);
    }

    public void disPlayCustomIcon(Context context, String uri, ImageView imageView) {
        display(context, uri, imageView, options2);
    }
}
