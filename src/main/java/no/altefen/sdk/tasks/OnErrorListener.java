package no.altefen.sdk.tasks;

/**
 * Implement this to delegate the handling of errors when running a background task.
 */
public interface OnErrorListener {

	/**
	 * Will be called if running this task threw an error.
	 * @param error		the exception describing the error.
	 */
	void onError(Exception error);
}
