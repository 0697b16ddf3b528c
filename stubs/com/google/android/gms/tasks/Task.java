// Stand-in for Google Play services tasks (play-services-tasks): a task that is already finished,
// with its result, so listeners hear it as they are added.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
