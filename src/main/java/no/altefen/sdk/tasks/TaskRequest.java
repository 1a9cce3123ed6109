package no.altefen.sdk.tasks;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.annotation.NonNull;

/**
 * When executing a background task this is the instance of this process. Use it to cancel the
 * task at a future point in time.
 */
@SuppressWarnings("WeakerAccess")
public class TaskRequest {
	private final TaskCancellation cancellation;
	/**
	 * Set together with observer, and both are non-null only while a cancelOnDestroy registration
	 * is active.
	 */
	private Lifecycle lifecycle;
	private LifecycleObserver observer;

	TaskRequest(TaskCancellation cancellation) {
		this.cancellation = cancellation;
	}

	/**
	 * Will cancel the background task and stop observing any lifecycle registered with
	 * {@link #cancelOnDestroy(Lifecycle)}.
	 */
	public void cancel() {
		cancellation.cancel();
		// The task is cancelled even when no lifecycle was registered; the observer is removed
		// only if one exists.
		if (observer!=null) {
			lifecycle.removeObserver(observer);
			lifecycle = null;
			observer = null;
		}
	}

	/**
	 * Will cancel the task when the associated lifecycle is destroyed.
	 * @param lifecycle	the lifecycle to cancel on
	 */
	public void cancelOnDestroy(@NonNull Lifecycle lifecycle) {
		this.lifecycle = lifecycle;
		// On destroy this calls cancel, which stops the task and also unregisters this observer.
		observer = new LifecycleObserver() {
			@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
			public void onDestroy() {
				cancel();
			}
		};
		lifecycle.addObserver(observer);
	}

	/**
	 * Will cancel the task when the associated lifecycleowner is destroyed.
	 * Note: The same LifecycleOwner must be used on all method calls on this instance.
	 * @param lifecycleOwner	the lifecycleowner to cancel on
	 */
	public void cancelOnDestroy(@NonNull LifecycleOwner lifecycleOwner) {
		cancelOnDestroy(lifecycleOwner.getLifecycle());
	}
}
