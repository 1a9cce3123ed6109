package no.altefen.sdk.tasks;

/**
 * Cancels a background task started by {@link BackgroundExecutor}.
 */
interface TaskCancellation {

	/**
	 * Called when cancelling the task.
	 */
	void cancel();
}
