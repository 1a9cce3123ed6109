package no.altefen.sdk.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Helper class which makes it easier to request location updates from the device system.
 * Note: The helper has functionality to manage the lifecycle for you (see {@link #autoConnect()}).
 */
public class LocationHelper {
	/**
	 * Results come back through handlePermissionsResult, which matches only this code, so the host
	 * must forward them there. The value stays below 65536 because the support library accepts
	 * only the lower 16 bits.
	 */
	private static final int LOCATION_REQUEST_CODE = 43982;
	/**
	 * Milliseconds; used for both interval and fastest interval, so updates arrive no more often
	 * than every 5 seconds.
	 */
	private static final long UPDATE_INTERVAL = 5_000;

	private final Activity activity;
	private final Fragment fragmentCompat;
	private final android.app.Fragment fragment;
	private final Lifecycle lifecycle;
	private final FusedLocationProviderClient client;
	private final OnLocationChangedListener listener;
	/**
	 * Forwards only the newest location of a batch and drops it when it or the listener is null.
	 * pause must pass this same instance to unregister.
	 */
	private final LocationCallback callback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult result) {
			Location location = result.getLastLocation();
			if (location!=null && listener!=null) {
				listener.onLocationChanged(location);
			}
		}
	};
	private boolean isPermissionRefused;

	public LocationHelper(Activity activity, OnLocationChangedListener listener) {
		this(activity, null, null, listener);
	}

	public LocationHelper(Fragment fragment, OnLocationChangedListener listener) {
		this(fragment.getActivity(), fragment, null, listener);
	}

	public LocationHelper(android.app.Fragment fragment, OnLocationChangedListener listener) {
		this(fragment.getActivity(), null, fragment, listener);
	}

	private LocationHelper(Activity activity,
                           Fragment fragmentCompat,
                           android.app.Fragment fragment,
                           OnLocationChangedListener listener) {
		this.activity = activity;
		this.fragmentCompat = fragmentCompat;
		this.fragment = fragment;
		this.listener = listener;

		// Try retrieving lifecycle
		if (fragmentCompat!=null) {
			lifecycle = fragmentCompat.getLifecycle();
		}
		else if (fragment instanceof LifecycleOwner) {
			lifecycle = ((LifecycleOwner) fragment).getLifecycle();
		}
		else if (activity instanceof LifecycleOwner) {
			lifecycle = ((LifecycleOwner) activity).getLifecycle();
		}
		else {
			lifecycle = null;
		}
		// Needs the hosting activity, so a fragment must already be attached when the helper is
		// built.
		client = LocationServices.getFusedLocationProviderClient(activity);
	}

	/**
	 * Will automatically connect and disconnect to the location provider in its lifecycle.
	 * If your host is not lifecycle owner, please use
	 * {@link #resume()} and
	 * {@link #pause()} instead.
	 */
	public void autoConnect() {
		if (lifecycle==null) {
			throw new IllegalArgumentException("Cannot auto connect to location changes, " +
					"make sure host activity or fragment implements LifecycleOwner");
		}
		// Removing itself on destroy stops the lifecycle from keeping this helper referenced.
		lifecycle.addObserver(new LifecycleObserver() {
			@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
			@SuppressLint("MissingPermission")
			public void onResume() {
				resume();
			}

			@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
			public void onPause() {
				pause();
			}

			@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
			public void onDestroy() {
				lifecycle.removeObserver(this);
			}
		});
	}

	/**
	 * Resumes the connection to the location provider.
	 * Only necessary if you're not using {@link #autoConnect()}.
	 */
	@SuppressWarnings("WeakerAccess")
	public void resume() {
		if (isPermissionRefused) {
			return;
		}
		// Asks for fine location only when the manifest declares it, otherwise coarse. It is
		// always a single permission, so the result is read at index 0.
		String[] permissions = new String[] {
				isFinePermissionDeclared(activity) ?
						Manifest.permission.ACCESS_FINE_LOCATION :
						Manifest.permission.ACCESS_COARSE_LOCATION
		};
		if (fragmentCompat!=null) {
			fragmentCompat.requestPermissions(permissions, LOCATION_REQUEST_CODE);
		}
		else if (fragment!=null) {
			// Platform Fragment.requestPermissions exists only from API 23. Below that,
			// permissions are granted at install, so the current check is passed straight to the
			// handler.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
				fragment.requestPermissions(permissions, LOCATION_REQUEST_CODE);
			}
			else {
				int[] result = new int[] {ContextCompat.checkSelfPermission(activity, permissions[0])};
				handlePermissionsResult(LOCATION_REQUEST_CODE, result);
			}
		}
		else {
			// The result goes to the activity's onRequestPermissionsResult, which must call
			// handlePermissionsResult.
			ActivityCompat.requestPermissions(activity, permissions, LOCATION_REQUEST_CODE);
		}
	}

	/**
	 * Handles the result of the location permission request and starts listening to location
	 * changes if the permission was granted.
	 * @param requestCode	from host activity or fragment
	 * @param grantResults	from host activity or fragment
	 * @return	true if the request was handled, false if the request code is unknown
	 */
	public boolean handlePermissionsResult(int requestCode,
	                                       @NonNull int[] grantResults) {
		if (requestCode==LOCATION_REQUEST_CODE) {
			// An empty result, as when the request is interrupted, counts as a refusal.
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				requestLocationUpdates();
			}
			else {
				isPermissionRefused = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Reached only after the permission result reported a grant.
	 */
	@SuppressLint("MissingPermission")
	private void requestLocationUpdates() {
		LocationRequest request = new LocationRequest()
				.setInterval(UPDATE_INTERVAL)
				.setFastestInterval(UPDATE_INTERVAL)
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// A null looper delivers callbacks on the calling thread's looper.
		client.requestLocationUpdates(request, callback, null);
	}

	/**
	 * Pauses the connection to the location provider without destroying it.
	 * Only necessary if you're not using {@link #autoConnect()}.
	 */
	@SuppressWarnings("WeakerAccess")
	public void pause() {
		client.removeLocationUpdates(callback);
	}

	/**
	 * Any lookup failure or missing permission list counts as not declared, which leads to
	 * requesting coarse location.
	 */
	private static boolean isFinePermissionDeclared(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (packageInfo==null || packageInfo.requestedPermissions==null) {
				return false;
			}
			for (String permission : packageInfo.requestedPermissions) {
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
					return true;
				}
			}
			return false;
		} catch (PackageManager.NameNotFoundException ignore) {
			return false;
		}
	}
}
