package no.altefen.sdk.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands the results and errors of background tasks to their listeners on the main thread.
 */
public class MainThreadHandler {
	private final Handler handler = new Handler(Looper.getMainLooper());

	<T> void deliverResult(final Task<T> task, final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Read here, on the main thread, so a task cancelled before this runs gets nothing.
				OnResultListener<T> listener = task.resultListener;
				if (listener!=null) {
					listener.onResult(result);
				}
			}
		});
	}

	<T> void deliverError(final Task<T> task, final Exception error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnErrorListener listener = task.errorListener;
				if (listener!=null) {
					listener.onError(error);
				}
			}
		});
	}
}
