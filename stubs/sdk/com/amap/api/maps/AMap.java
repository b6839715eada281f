/*
 * Stand-in for the AMap map (com.amap.api.maps): keeps the markers, circles and lines the app
 * adds and the camera it moves to; each marker is shown by its MapView as a tappable view (see
 * MapView), and a tap on the map itself stands for a drag let go where the camera is. Only the
 * members the app calls.
 */
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMap {

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<CircleOptions> mCircles = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    AMap(MapView view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        mMarkers.add(marker);
        TextView markerView = new TextView(mView.getContext());
        markerView.setText(String.format(Locale.US, "%.4f,%.4f", options.getPosition().latitude, options.getPosition().longitude));
        if (options.getIcon() != null) {
            markerView.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().toDrawable(mView.getResources()), null, null, null);
        }
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        mView.addView(markerView);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        mCircles.add(options);
        return new Circle();
    }

    public Polyline addPolyline(PolylineOptions options) {
        mPolylines.add(options);
        return new Polyline();
    }

    public void clear() {
        clear(false);
    }

    /** Removes every marker, circle and line. */
    public void clear(boolean isKeepMyLocationOverlay) {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
        mView.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mCameraPosition;
    }

    /** The user has let go of the map (a tap on its view): the listener hears where the camera settled. */
    void settleCamera() {
        if (mOnCameraChangeListener != null && mCameraPosition != null) {
            mOnCameraChangeListener.onCameraChangeFinish(mCameraPosition);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /** Nothing is left to load: the listener is told at once (on the main thread). */
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMapLoaded();
            }
        });
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }
}
