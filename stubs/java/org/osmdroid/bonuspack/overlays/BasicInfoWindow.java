package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Stand-in for osmbonuspack's BasicInfoWindow, which no open registry serves: a view inflated
 * from a layout and placed on the map at a position, above the tapped marker. One window shows
 * one item at a time. Only the members the app calls or overrides.
 */
public abstract class BasicInfoWindow {
    protected final View mView;
    protected final MapView mMapView;
    private boolean mIsOpen;

    public BasicInfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
        mView.setOnClickListener(v -> close());
    }

    public abstract void onOpen(Object item);

    public void onClose() {
    }

    public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
        close();
        onOpen(item);
        MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER,
                offsetX, offsetY);
        mMapView.addView(mView, params);
        mIsOpen = true;
    }

    public void close() {
        if (mIsOpen) {
            mIsOpen = false;
            mMapView.removeView(mView);
            onClose();
        }
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public View getView() {
        return mView;
    }
}
