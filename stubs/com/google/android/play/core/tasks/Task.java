/* Stand-in for Play In-App Review, which no registry serves at this version: the review flow is
 * requested and launched successfully, showing nothing;
 * a task here has already completed successfully with its result. */
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
