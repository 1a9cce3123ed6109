/*
 * Stand-in for a device without Google Play services: a Robolectric shadow whose availability check
 * answers SERVICE_MISSING.
 */
package no.altefen.sdk.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
