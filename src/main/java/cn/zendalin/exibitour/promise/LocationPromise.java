/*
 * Resolves with the device's coarse position as an AVGeoPoint, serving both as the Deferred handed
 * to callers and as the LocationListener given to the system. The constructor does the whole
 * lookup: it rejects at once when there is no LocationManager or enabled provider, resolves at
 * once from a cached last-known fix, and otherwise asks for one update while a 3-second timeout
 * rejects the promise if no fix has come.
 */
package cn.zendalin.exibitour.promise;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.avos.avoscloud.AVGeoPoint;

import java.util.concurrent.TimeoutException;

public class LocationPromise extends Deferred<AVGeoPoint> implements LocationListener {
    public LocationPromise(Context context) {
        LocationManager locationManager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            reject(new PromiseException("Cannot find LocationManager"));
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Passing true limits the choice to enabled providers, so null here means none is
            // enabled.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                reject(new PromiseException("Cannot find LocationProvider, " +
                        "perhaps the location service is disabled"));
            } else {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    onLocationChanged(location);
                } else {
                    // A null Looper delivers the update on the calling thread's Looper, the one
                    // timeout also posts to, so construction must happen on a Looper thread.
                    locationManager.requestSingleUpdate(provider, this, null);
                    // 超时仍未定位则放弃
                    timeout(3.0f).then(new PromiseCallback<Void, Object>() {
                        @Override
                        public Promise<Object> processResult(Void result) throws Exception {
                            // The fix may already have resolved the promise, in which case the
                            // timeout does nothing.
                            if (pending()) {
                                reject(new PromiseException(new TimeoutException("location timeout")));
                                locationManager.removeUpdates(LocationPromise.this);
                            }
                            return null;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        resolve(new AVGeoPoint(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
