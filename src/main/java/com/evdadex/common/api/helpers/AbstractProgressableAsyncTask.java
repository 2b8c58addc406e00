package com.evdadex.common.api.helpers;

import android.os.AsyncTask;

/**
 * A server request that runs off the main thread. Its listener is called on the main thread with the
 * result, or with the exception that the work threw, unchanged. executeTask may be called from any
 * thread; a cancelled task reports nothing.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractProgressableAsyncTask<P, R> {

	public interface OnAsyncTaskCompleteListener<T> {
		void onTaskCompleteSuccess(T result);

		void onTaskFailed(Exception cause);
	}

	/**
	 * Hands success and failure on to the base listener (if any); subclasses override what they
	 * handle themselves.
	 */
	public static abstract class OnAsyncTaskCompleteRedirectListener<T> implements OnAsyncTaskCompleteListener<T> {
		private final OnAsyncTaskCompleteListener<T> baseListener;

		public OnAsyncTaskCompleteRedirectListener(OnAsyncTaskCompleteListener<T> baseListener) {
			this.baseListener = baseListener;
		}

		public OnAsyncTaskCompleteListener<T> getBaseListener() {
			return baseListener;
		}

		@Override
		public void onTaskCompleteSuccess(T result) {
			if (baseListener != null)
				baseListener.onTaskCompleteSuccess(result);
		}

		@Override
		public void onTaskFailed(Exception cause) {
			if (baseListener != null)
				baseListener.onTaskFailed(cause);
		}
	}

	/**
	 * Turns a result of type S into one of type T for the base listener (in onTaskCompleteSuccess,
	 * which subclasses write); failures go to the base listener (if any) as they are.
	 */
	public static abstract class OnAsyncTaskFailedRedirectListener<S, T> implements OnAsyncTaskCompleteListener<S> {
		private final OnAsyncTaskCompleteListener<T> baseListener;

		public OnAsyncTaskFailedRedirectListener(OnAsyncTaskCompleteListener<T> baseListener) {
			this.baseListener = baseListener;
		}

		public OnAsyncTaskCompleteListener<T> getBaseListener() {
			return baseListener;
		}

		@Override
		public void onTaskFailed(Exception cause) {
			if (baseListener != null)
				baseListener.onTaskFailed(cause);
		}
	}

	/** Would show a task's progress; every caller passes null. */
	public interface IProgressTracker {
	}

	private final OnAsyncTaskCompleteListener<R> listener;
	private Task task;

	public AbstractProgressableAsyncTask(OnAsyncTaskCompleteListener<R> listener, IProgressTracker progressTracker) {
		this.listener = listener;
	}

	protected abstract R performTaskInBackground(P request) throws Exception;

	protected boolean isCancelled() {
		return task != null && task.isCancelled();
	}

	protected void executeTask(P request, boolean showModalProgress) {
		task = new Task();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	// The outcome of the work: its result, or what it threw.
	private class Outcome {
		R result;
		Exception error;
	}

	private class Task extends AsyncTask<P, Void, Outcome> {
		@SafeVarargs
		@Override
		protected final Outcome doInBackground(P... request) {
			Outcome outcome = new Outcome();
			try {
				outcome.result = performTaskInBackground(request[0]);
			} catch (Exception e) {
				outcome.error = e;
			}
			return outcome;
		}

		@Override
		protected void onPostExecute(Outcome outcome) {
			if (listener == null)
				return;
			if (outcome.error != null)
				listener.onTaskFailed(outcome.error);
			else
				listener.onTaskCompleteSuccess(outcome.result);
		}
	}
}
