package no.altefen.sdk.tasks;

import java.util.concurrent.Callable;

/**
 * A background task whose result or error is handed to its listeners on the main thread.
 *
 * @param <T> The type of the result object.
 */
@SuppressWarnings("WeakerAccess")
public class Task<T> {
	/**
	 * Read on the main thread when a result or error is delivered; cleared when cancelled.
	 */
	OnResultListener<T> resultListener;
	OnErrorListener errorListener;

	public Task(OnResultListener<T> resultListener, OnErrorListener errorListener) {
		this.resultListener = resultListener;
		this.errorListener = errorListener;
	}

	/**
	 * Runs the callable on the executor.
	 * @param executor	the executor to run on
	 * @param callable	the background operation
	 * @return	the request with which the task can be cancelled
	 */
	public TaskRequest execute(BackgroundExecutor executor, Callable<T> callable) {
		return executor.execute(this, callable);
	}

	/**
	 * Drops the listeners, so that nothing is delivered after a cancel.
	 */
	void clear() {
		resultListener = null;
		errorListener = null;
	}
}
