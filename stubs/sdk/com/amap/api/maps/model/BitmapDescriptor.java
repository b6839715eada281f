/* Stand-in for the AMap marker icon (com.amap.api.maps.model): its bitmap. */
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** The icon as the stand-in map shows it beside its marker. */
    public Drawable toDrawable(Resources resources) {
        return new BitmapDrawable(resources, mBitmap);
    }
}
