/*
 * Stand-in for Google Play services on the device, which the real FusedLocationProviderClient talks
 * to: a Robolectric shadow that hands location updates on to the platform LocationManager instead.
 */
package no.altefen.sdk.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	@Implementation
	protected Task<Void> requestLocationUpdates(LocationRequest request,
	                                            final LocationCallback callback,
	                                            Looper looper) {
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}
		};
		listeners.put(callback, listener);
		// Only the request's interval reaches the platform manager, with a minimum distance of 0;
		// the real client also applies the request's priority, fastest interval and other
		// settings, which this stub ignores.
		locationManager().requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.getInterval(), 0,
				listener, looper);
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener!=null) {
			locationManager().removeUpdates(listener);
		}
		return Tasks.forResult(null);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
	}
}
