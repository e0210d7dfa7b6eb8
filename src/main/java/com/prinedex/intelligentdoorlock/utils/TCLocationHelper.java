/*
 * Finds the device position with the network location provider and turns it into an address.
 * getMyLocation reports failure at once when the provider is off or neither location permission is
 * granted. Otherwise it uses the last known fix or asks for one update on the main looper. geocode
 * looks up the address on a new thread and posts the result to the main thread, so every success
 * reaches the listener there. The early failures are delivered synchronously inside the call.
 */
package com.prinedex.intelligentdoorlock.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 网络定位，并通过 Geocoder 取得地址
 */
public class TCLocationHelper {

    /**
     * Status 0 only means a position was found; address can still be null then if no Geocoder is
     * present or the lookup fails, so callers check it too.
     */
    public interface OnLocationListener {
        /**
         * @param status 0 定位成功，非 0 定位失败（address 为 null）
         */
        void onLocationChanged(int status, double lat, double lng, Address address);
    }

    public static void getMyLocation(final Activity activity, final OnLocationListener listener) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            listener.onLocationChanged(-1, 0, 0, null);
            return;
        }
        // Either coarse or fine permission is enough; failure is reported only when both are
        // missing.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onLocationChanged(-1, 0, 0, null);
            return;
        }
        try {
            // A cached fix is used as it is, with no age check, which avoids waiting for a new
            // update.
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                geocode(activity, last, listener);
            } else {
                // requestSingleUpdate delivers one fix and then unregisters itself. Passing the
                // main looper means the calling thread needs no Looper of its own.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        geocode(activity, location, listener);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // If the provider is switched off while waiting, the listener is removed
                        // explicitly and failure is reported, so the caller is not left waiting.
                        locationManager.removeUpdates(this);
                        listener.onLocationChanged(-1, 0, 0, null);
                    }
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Covers permission being revoked between the check above and the location call.
            listener.onLocationChanged(-1, 0, 0, null);
        }
    }

    /**
     * 子线程中反查地址，结果回到主线程
     */
    private static void geocode(final Activity activity, final Location location, final OnLocationListener listener) {
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        // The handler is bound to the main looper before the thread starts, so posts from the
        // worker thread run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                // When no geocoding backend exists, address stays null but the listener still gets
                // status 0 with coordinates.
                if (Geocoder.isPresent()) {
                    try {
                        // Locale.CHINA asks for Chinese address text; maxResults 1 keeps only the
                        // best match.
                        List<Address> list = new Geocoder(activity, Locale.CHINA).getFromLocation(lat, lng, 1);
                        if (list != null && !list.isEmpty()) {
                            address = list.get(0);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        Log.e("zt", "地址解析失败", e);
                    }
                }
                final Address result = address;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationChanged(0, lat, lng, result);
                    }
                });
            }
        }).start();
    }
}
