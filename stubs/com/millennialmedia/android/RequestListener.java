/*
 * Stand-in for the Millennial Media ad SDK, which no registry serves. No ad is ever requested,
 * fetched or shown; only the members that the app calls exist.
 */
package com.millennialmedia.android;

public interface RequestListener {

	void MMAdOverlayLaunched(MMAd ad);

	void MMAdRequestIsCaching(MMAd ad);

	void requestCompleted(MMAd ad);

	void requestFailed(MMAd ad, MMException exception);
}
