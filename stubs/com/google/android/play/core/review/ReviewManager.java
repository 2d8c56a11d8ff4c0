/* Stand-in for Play In-App Review, which no registry serves at this version: the review flow is
 * requested and launched successfully, showing nothing;
 * the manager asks for and launches the flow. */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
