// Stand-in for the Baidu location SDK (not available here): the device's positions come from
// Android's LocationManager, every scan span, and go to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager mManager;
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private final LocationListener mUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Latitude and longitude stay as Android reports them; Baidu would convert them to the
            // coordinate type the option names.
            BDLocation bd = new BDLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onReceiveLocation(bd);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        String provider = mOption.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // A span under 1000 ms still gives repeated updates here; Baidu locates only once for such
        // a span.
        mManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mUpdates, Looper.getMainLooper());
    }

    public void stop() {
        mManager.removeUpdates(mUpdates);
    }
}
