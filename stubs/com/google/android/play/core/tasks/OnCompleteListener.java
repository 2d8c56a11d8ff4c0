/* Stand-in for Play In-App Review, which no registry serves at this version: the review flow is
 * requested and launched successfully, showing nothing;
 * a task reports its completion through this listener. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
