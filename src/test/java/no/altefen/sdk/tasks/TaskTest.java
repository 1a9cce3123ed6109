/*
 * Tests the task executor under Robolectric, with the test class as both listeners, collecting
 * results and errors in order in one list. Callables from after() count themselves as started
 * through a semaphore and then block on a latch, so a test can hold tasks running, cancel them,
 * then release them all at once. drain() then flushes both pool threads and the main looper before
 * delivered is checked. The tests show a pool of two threads, in which further tasks wait in a
 * queue.
 */
package no.altefen.sdk.tasks;

import android.arch.lifecycle.LifecycleRegistry;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskTest implements OnResultListener<Object>, OnErrorListener {
	private final BackgroundExecutor executor = new BackgroundExecutor(new MainThreadHandler());
	private final List<Object> delivered = new ArrayList<>();
	/**
	 * One countDown frees every callable waiting on it; tests that need no blocking count it down
	 * before running.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final Semaphore started = new Semaphore(0);

	@Override
	public void onResult(Object result) {
		// Fails the test if a delivery arrives off the main thread.
		assertSame(Looper.getMainLooper(), Looper.myLooper());
		delivered.add(result);
	}

	@Override
	public void onError(Exception error) {
		// Errors go to the same list, so one assertion checks results and errors together.
		onResult(error);
	}

	private TaskRequest run(Callable<Object> callable) {
		return new Task<>(this, this).execute(executor, callable);
	}

	/**
	 * Once the latch is released, returns the result, or throws it when it is an exception.
	 */
	private Callable<Object> after(final CountDownLatch latch, final Object result) {
		return new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				started.release();
				latch.await();
				if (result instanceof Exception) {
					throw (Exception) result;
				}
				return result;
			}
		};
	}

	/**
	 * Runs a task on each thread at once, so both have finished all they took before, and runs
	 * the main looper until those two are delivered.
	 */
	private void drain() throws InterruptedException {
		// The barrier opens only when both meet callables run at once, which needs both threads
		// free of earlier tasks; then up to 500 rounds of 10 ms, 5 s in all, idle the main looper
		// until the barrier's result arrives.
		final CyclicBarrier both = new CyclicBarrier(2);
		Callable<Object> meet = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				both.await();
				return both;
			}
		};
		run(meet);
		run(meet);
		for (int i = 0; i<500 && !delivered.contains(both); i++) {
			Thread.sleep(10);
			idleMainLooper();
		}
		assertTrue(delivered.removeAll(Collections.singleton(both)));
	}

	@Test
	public void resultReachesListenerOnMainThread() throws Exception {
		release.countDown();
		run(after(release, "done"));
		drain();
		assertEquals(Collections.<Object>singletonList("done"), delivered);
	}

	@Test
	public void errorReachesErrorListener() throws Exception {
		IOException error = new IOException();
		release.countDown();
		run(after(release, error));
		drain();
		assertEquals(Collections.<Object>singletonList(error), delivered);
	}

	@Test
	public void cancelWhileRunningDropsResultAndError() throws Exception {
		TaskRequest result = run(after(release, "done"));
		TaskRequest error = run(after(release, new IOException()));
		// Waiting for two permits makes both tasks mid-run when cancelled, so the cancel acts on
		// delivery, not on starting.
		started.acquire(2);
		result.cancel();
		error.cancel();
		release.countDown();
		drain();
		assertTrue(delivered.isEmpty());
	}

	@Test
	public void queuedTaskWaitsForAThreadAndCancelledOneNeverRuns() throws Exception {
		run(after(release, "first"));
		run(after(release, "second"));
		// Cancelled while still queued behind the two blocked tasks.
		run(after(release, "cancelled")).cancel();
		run(after(release, "queued"));
		started.acquire(2);
		// Gives a wrongly started third task time to show up as a permit.
		Thread.sleep(100);
		assertEquals(0, started.availablePermits());
		release.countDown();
		drain();
		// Only the queued task added a permit after release, so the cancelled one never ran.
		assertEquals(1, started.availablePermits());
		assertTrue(delivered.contains("queued"));
	}

	@Test
	public void cancelOnDestroyCancelsAndStopsObserving() throws Exception {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
		LifecycleRegistry lifecycle = (LifecycleRegistry) controller.get().getLifecycle();
		int observers = lifecycle.getObserverCount();
		// cancelOnDestroy takes a lifecycle owner or a Lifecycle, and each adds one observer.
		run(after(release, "destroyed")).cancelOnDestroy(controller.get());
		TaskRequest cancelled = run(after(release, "cancelled"));
		cancelled.cancelOnDestroy(lifecycle);
		assertEquals(observers + 2, lifecycle.getObserverCount());

		// Cancelling removes that task's observer; destroy removes the other.
		cancelled.cancel();
		assertEquals(observers + 1, lifecycle.getObserverCount());
		controller.destroy();
		assertEquals(observers, lifecycle.getObserverCount());
		release.countDown();
		drain();
		assertTrue(delivered.isEmpty());
	}
}
