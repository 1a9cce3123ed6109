/*
 * Tests LocationHelper under Robolectric on a created FragmentActivity, with the test itself as
 * the location listener. The host classes forward permission answers to
 * helper.handlePermissionsResult, and answer() plays the system's reply to the activity's newest
 * permission request. delivers() pushes a fused-provider location through the shadow
 * LocationManager and idles the main looper, so the received counter shows whether updates were
 * flowing. The fields answered, sent and received carry state across these helpers within one
 * test.
 */
package no.altefen.sdk.location;

import android.app.Activity;
import android.arch.lifecycle.LifecycleRegistry;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest implements OnLocationChangedListener {
	/**
	 * Only onCreate has run; tests that need start, resume, pause or destroy drive the controller
	 * themselves.
	 */
	private final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create();
	private final HostActivity activity = controller.get();
	/**
	 * The request answer() last replied to, so that answer() can insist on a new request and the
	 * refusal test can prove no new one was made.
	 */
	private ShadowActivity.PermissionsRequest answered;
	/**
	 * Counts sent locations so that each gets a later timestamp than the one before.
	 */
	private int sent;
	private int received;

	/**
	 * The app's activity and fragments forward permission answers to their helper.
	 */
	public static class HostActivity extends FragmentActivity {
		LocationHelper helper;

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			// The super call lets FragmentActivity route an answer to the support fragment that
			// asked; the null check covers tests where only a fragment holds a helper.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (helper!=null) {
				helper.handlePermissionsResult(requestCode, grantResults);
			}
		}
	}

	public static class HostFragment extends Fragment {
		LocationHelper helper;

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			helper.handlePermissionsResult(requestCode, grantResults);
		}
	}

	public static class PlatformFragment extends android.app.Fragment {
		LocationHelper helper;

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			helper.handlePermissionsResult(requestCode, grantResults);
		}
	}

	@Override
	public void onLocationChanged(@NonNull Location location) {
		received++;
	}

	/**
	 * Answers the activity's new permission request as the system does; returns the permission asked.
	 */
	private String answer(int... grantResults) {
		// Fails with a NullPointerException further down if no request was made.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotSame(answered, request);
		answered = request;
		// Called on the activity directly, as the system would; only the first requested
		// permission is returned to the caller.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
		return request.requestedPermissions[0];
	}

	/**
	 * Sends a location, 5 s after the one before, through the platform LocationManager; returns
	 * whether the listener got it.
	 */
	private boolean delivers() {
		int before = received;
		Location location = new Location(LocationManager.FUSED_PROVIDER);
		// With ++sent the first location is stamped 5 s of elapsed realtime, the second 10 s, and
		// so on.
		location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(5 * ++sent));
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE))
				.simulateLocation(location);
		// Runs what the location delivery posted on the main looper, so the count is read only
		// after the listener had its chance.
		idleMainLooper();
		return received>before;
	}

	@Test
	public void activityHostGetsUpdatesAfterGrantUntilPaused() {
		LocationHelper helper = activity.helper = new LocationHelper(activity, this);
		helper.resume();
		assertFalse(delivers());
		// With no fine permission declared in the package info, the helper asks for coarse
		// location.
		assertEquals(ACCESS_COARSE_LOCATION, answer(PERMISSION_GRANTED));
		assertTrue(delivers());
		helper.pause();
		assertFalse(delivers());
	}

	@Test
	public void asksFineLocationWhenTheAppDeclaresIt() {
		// Declares fine location in the shadow package manager's package info, which makes the
		// helper ask for it instead of coarse.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.requestedPermissions = new String[] {ACCESS_FINE_LOCATION};
		new LocationHelper(activity, this).resume();
		assertEquals(ACCESS_FINE_LOCATION, answer(PERMISSION_GRANTED));
	}

	@Test
	public void supportFragmentHostAsksThroughTheFragment() {
		HostFragment fragment = new HostFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
		fragment.helper = new LocationHelper(fragment, this);
		fragment.helper.resume();
		answer(PERMISSION_GRANTED);
		assertTrue(delivers());
	}

	@Test
	public void platformFragmentHostAsksThroughTheFragmentFromApi23AndChecksDirectlyBelow() {
		PlatformFragment fragment = new PlatformFragment();
		activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
		fragment.helper = new LocationHelper(fragment, this);
		fragment.helper.resume();
		// A platform fragment's request does not show up as an activity permission request; it
		// appears as an activity started for result, whose request code is fed back to the
		// fragment by hand.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
		fragment.onRequestPermissionsResult(requestCode, null, new int[] {PERMISSION_GRANTED});
		assertTrue(delivers());
		fragment.helper.pause();

		// Below API 23 the helper must start no request and rely on the permission already granted
		// to the application.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
		fragment.helper.resume();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(delivers());
	}

	@Test
	public void autoConnectFollowsTheHostLifecycle() {
		// The observer count is taken first so the end of the test can show autoConnect left no
		// observer behind after destroy.
		LifecycleRegistry lifecycle = (LifecycleRegistry) activity.getLifecycle();
		int observers = lifecycle.getObserverCount();
		activity.helper = new LocationHelper(activity, this);
		activity.helper.autoConnect();
		controller.start().resume();
		answer(PERMISSION_GRANTED);
		assertTrue(delivers());
		controller.pause();
		assertFalse(delivers());
		controller.resume();
		// Each resume after a pause asks again; answer() fails if no new request was made.
		answer(PERMISSION_GRANTED);
		assertTrue(delivers());
		controller.pause().stop().destroy();
		assertEquals(observers, lifecycle.getObserverCount());
	}

	@Test(expected = IllegalArgumentException.class)
	public void autoConnectNeedsAHostWithALifecycle() {
		// A plain Activity is not a lifecycle owner, so autoConnect must throw.
		new LocationHelper(Robolectric.buildActivity(Activity.class).create().get(), this).autoConnect();
	}

	@Test
	public void refusedOrEmptyAnswerRequestsNoUpdatesAndAsksNoMore() {
		// Covers a denial and an empty result, which Android sends when the request is
		// interrupted.
		for (int[] refusal : new int[][] {{PERMISSION_DENIED}, {}}) {
			LocationHelper helper = activity.helper = new LocationHelper(activity, this);
			helper.resume();
			answer(refusal);
			assertFalse(delivers());
			helper.resume();
			// Still the same request, so resume after a refusal asked nothing more.
			assertSame(answered, shadowOf(activity).getLastRequestedPermission());
		}
		// A fresh helper that never asked reports false for a grant with request code 1 and starts
		// no updates.
		assertFalse(new LocationHelper(activity, this).handlePermissionsResult(1, new int[] {PERMISSION_GRANTED}));
		assertFalse(delivers());
	}
}
