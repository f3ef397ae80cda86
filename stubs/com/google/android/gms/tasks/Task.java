// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks, not on
// Maven Central): the result of an asynchronous call. As in the library, listeners added without an
// executor run on the main thread, posted after the task completes (or at once if it already has).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Called by the stand-in's producers (the library's TaskCompletionSource). */
    public synchronized void setResult(TResult result) {
        this.result = result;
        finish();
    }

    /** Called by the stand-in's producers (the library's TaskCompletionSource). */
    public synchronized void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners) {
            post(listener);
        }
        listeners.clear();
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            post(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    private void post(OnCompleteListener<TResult> listener) {
        mainHandler.post(() -> listener.onComplete(this));
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // A plain RuntimeException, where the library throws its RuntimeExecutionException
            // subclass, so catching that type misses this.
            throw new RuntimeException(exception);
        }
        return result;
    }
}
