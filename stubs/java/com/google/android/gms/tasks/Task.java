// Stand-in for Google Play services' Task (play-services-tasks): a call to Google Play services,
// the device's host program, is done at once here, so a Task is complete when it is made and calls
// each listener as soon as it is added.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result) {
        this(result, null);
    }

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null)
            listener.onFailure(exception);
        return this;
    }
}
