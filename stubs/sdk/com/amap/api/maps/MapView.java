/*
 * Stand-in for the AMap map view (com.amap.api.maps, 3D map SDK), whose renderer is native and
 * cannot run here: a plain frame that holds one view per marker of its map, each showing the
 * marker's icon and position and taking a tap as a tap on the marker; a tap elsewhere on the map
 * lets the camera settle, as the end of a drag does. Circles, lines, the camera and the
 * my-location layer are kept by the map but not drawn. Only the members the app calls.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MapView extends LinearLayout {

    private final AMap mMap = new AMap(this);

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.settleCamera();
            }
        });
    }

    public AMap getMap() {
        return mMap;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        mMap.clear(true);
    }
}
