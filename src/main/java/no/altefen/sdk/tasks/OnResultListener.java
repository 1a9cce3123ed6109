package no.altefen.sdk.tasks;

/**
 * Implement this to be notified when the background task has completed running and returned with
 * a result object. The result object can be null, validity of the object depends on the task.
 *
 * @param <R> The type of the result object.
 */
public interface OnResultListener<R> {

	/**
	 * Will be called when this task is finished running on a background task.
	 * @param result	the object and or information returned from the execution of the background
	 *                  operation. Can be null.
	 */
	void onResult(R result);
}
