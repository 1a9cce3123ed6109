/*
 * Runs each callable on this executor's pool of two worker threads and passes its outcome, a
 * result or an exception, to the main-thread handler for the task. The returned TaskRequest
 * cancels the queued future and clears the task.
 */
package no.altefen.sdk.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Platform level service for running tasks in the background.
 */
@SuppressWarnings("WeakerAccess")
public class BackgroundExecutor {
	private static final int MAX_THREADS = 2;

	private final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
	private final MainThreadHandler mainThread;

	public BackgroundExecutor(MainThreadHandler mainThread) {
		this.mainThread = mainThread;
	}

	<T> TaskRequest execute(final Task<T> task, final Callable<T> callable) {
		final Future future = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions thrown by call() go to deliverError instead.
					mainThread.deliverResult(task, callable.call());
				}
				catch (Exception ex) {
					mainThread.deliverError(task, ex);
				}
			}
		});
		return new TaskRequest(new TaskCancellation() {
			@Override
			public void cancel() {
				// With false, a callable already running is not interrupted and runs to the end.
				future.cancel(false);
				task.clear();
			}
		});
	}
}
