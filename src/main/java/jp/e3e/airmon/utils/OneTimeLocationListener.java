/*
 * Obtains a single location fix: updateLocation picks the best enabled coarse, medium-power
 * provider and registers this listener, and the first onLocationChanged stores the fix, stamps
 * mLastUpdateTime, unregisters and forwards to an optional extra listener. readNewLocation drives
 * this synchronously by starting the request on a fresh handler thread and polling
 * mLastUpdateTime. initializeIfNecessary must supply the LocationManager first, since
 * updateLocation does nothing without it. For GPS a timer also unregisters the listener after ten
 * seconds.
 */
package jp.e3e.airmon.utils;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * ・位置情報送信
 * ・位置情報取得タイムアウト処理
 */
public class OneTimeLocationListener implements LocationListener {
    Location mLocation;
    LocationManager mLocationManager;
    /**
     * Compared by readNewLocation to detect a new fix; volatile because onLocationChanged writes
     * it on another thread while readNewLocation polls it.
     */
    volatile long mLastUpdateTime = System.currentTimeMillis();
    /**
     * Bound to the looper of the thread that constructs this object; it runs the GPS timeout.
     */
    private final Handler mHandler = new Handler();
    private LocationListener extraLocationListener;

    public OneTimeLocationListener() {
    }

    /**
     * LocationManager が未設定の場合のみ設定する。
     */
    public void initializeIfNecessary(LocationManager locationManager) {
        if (mLocationManager == null) mLocationManager = locationManager;
    }

    public Location currentLocation() {
        return mLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cancels the pending GPS timeout, since this fix already ends the request.
        mHandler.removeCallbacks(rTimeOut);
        mLocation = location; // 1回取得しただけでリスナを外してしまうので、保持する必要がある。
        mLastUpdateTime = System.currentTimeMillis();
        Logger.i("onLocationChanged:Location: %s", location.toString());
        mLocationManager.removeUpdates(this);
        if (this.extraLocationListener != null) {
            this.extraLocationListener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.d("onProviderDisabled");
        if (this.extraLocationListener != null) {
            this.extraLocationListener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.d("onProviderEnabled");
        if (this.extraLocationListener != null) {
            this.extraLocationListener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.d("onStatusChanged");
        if (this.extraLocationListener != null) {
            this.extraLocationListener.onStatusChanged(provider, status, extras);
        }
    }


    /**
     * 新しい位置情報を取得する。
     * 指定した時間が経ったらtimeout にする
     */
    public Location readNewLocation() {
        // Example: with mLastUpdateTime at 1000 ms the wait ends at 11000 ms, or earlier once a
        // fix changes the stamp; on timeout the previously stored fix, possibly null, is returned.
        long bgn = mLastUpdateTime;
        long end = bgn + 10000; // 10秒後
        // The updates go to a thread of their own: this thread sleeps below, so updates for its
        // own looper could only arrive after the wait.
        HandlerThread thread = new HandlerThread("readNewLocation");
        thread.start();
        new Handler(thread.getLooper()).post(this::updateLocation);
        while (bgn == mLastUpdateTime && System.currentTimeMillis() < end) {
            // mLastUpdateTimeが変化 or タイムアウトの場合にループ終了
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        thread.quitSafely();
        if (mLocation == null) {
            Logger.d("mLocation is null.");
        }
        return mLocation;
    }

    /**
     * 位置情報取得をトリガーする。
     */
    public String updateLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        // Returns null with no request when no LocationManager is set; a null provider also means
        // nothing was registered.
        if (mLocationManager == null) return null;
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                // GPSの場合は10秒で更新を停止する
                mHandler.postDelayed(rTimeOut, 10000);
            }
            // Zero interval and distance ask for the first available fix; onLocationChanged
            // removes the listener after it.
            mLocationManager.requestLocationUpdates(provider, 0L, 0.0f, this);
        }
        return provider;
    }

    //
    // time out
    //
    private final Runnable rTimeOut = () -> mLocationManager.removeUpdates(OneTimeLocationListener.this);

    public void setExtraLocationListener(LocationListener extraLocationListener) {
        this.extraLocationListener = extraLocationListener;
    }
}
