package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for osmbonuspack's Marker, which no open registry serves: an osmdroid overlay that
 * draws its icon at a position, anchored at a fraction of the icon's size, and opens its info
 * window when tapped. Only the members the app calls.
 */
public class Marker extends Overlay {
    private GeoPoint mPosition = new GeoPoint(0.0, 0.0);
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;
    private Drawable mIcon;
    private BasicInfoWindow mInfoWindow;
    private final Point mPoint = new Point();

    public Marker(MapView mapView) {
        super(mapView.getContext());
        mIcon = new ColorDrawable(0xFF1565C0);
        mIcon.setBounds(0, 0, 24, 24);
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setInfoWindow(BasicInfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    /** The icon's bounds on the screen, the anchor on the position. */
    public Rect getScreenRect(MapView mapView) {
        mapView.getProjection().toPixels(mPosition, mPoint);
        int width = Math.max(mIcon.getIntrinsicWidth(), mIcon.getBounds().width());
        int height = Math.max(mIcon.getIntrinsicHeight(), mIcon.getBounds().height());
        int left = mPoint.x - Math.round(width * mAnchorU);
        int top = mPoint.y - Math.round(height * mAnchorV);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        mIcon.setBounds(getScreenRect(mapView));
        mIcon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (!getScreenRect(mapView).contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        if (mInfoWindow != null) {
            mInfoWindow.open(this, mPosition, 0, -getScreenRect(mapView).height());
        }
        return true;
    }
}
