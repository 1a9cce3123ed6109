package no.altefen.sdk.location;

import android.location.Location;
import android.support.annotation.NonNull;

/**
 * Listener for location updates from {@link LocationHelper}.
 */
public interface OnLocationChangedListener {

	/**
	 * Called when a location update is received from {@link LocationHelper}.
	 * @param location		the new location from the provider
	 */
	void onLocationChanged(@NonNull Location location);
}
