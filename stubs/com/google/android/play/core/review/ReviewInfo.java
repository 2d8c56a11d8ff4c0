/* Stand-in for Play In-App Review, which no registry serves at this version: the review flow is
 * requested and launched successfully, showing nothing;
 * what a request hands to the launch. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
