/*
 * Full-screen image viewer: onCreate reads the URL from the intent, attaches PhotoViewAttacher to
 * the ImageView, then hands the URL to the shared ImageLoaderUtil loader with its options2
 * settings. When the bitmap arrives, the attacher is refreshed so zooming works on the loaded
 * image.
 */
package com.dortevex.xmj.fault;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dortevex.xmj.R;
import com.dortevex.xmj.util.ImageLoaderUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows one image from the URL in "com.dortevex.EXTRA_NAME" with pinch zoom through
 * PhotoViewAttacher.
 */
public class FaultImageEnlargeActivity extends Activity {

    private String mUrl;
    private PhotoViewAttacher mAttacher;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_image_enlarge);
        mImageView = findViewById(R.id.image);

        mUrl = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");

        // Attached before loading starts; the tap listener is empty, so taps on the photo do
        // nothing.
        mAttacher = new PhotoViewAttacher(mImageView);
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
            }
        });

        // Exceptions thrown while starting the load are logged, so onCreate still completes.
        try {
            ImageLoaderUtil.imageLoader.displayImage(mUrl, mImageView,
                    ImageLoaderUtil.getInstance().options2, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // update() recomputes the attacher's matrix for the new drawable;
                            // without it the zoom keeps the scale worked out for the empty view.
                            mAttacher.update();
                        }
                    });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Has the public single-View signature that android:onClick handlers need, and acts like the
     * back key.
     */
    public void onBlackClick(View view) {

        onBackPressed();
    }
}
