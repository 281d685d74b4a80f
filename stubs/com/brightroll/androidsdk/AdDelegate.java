/*
 * Stand-in for the BrightRoll video ad SDK, which no registry serves. Nothing is fetched and no ad
 * is ever shown; only the members that the app calls exist.
 */
package com.brightroll.androidsdk;

import android.app.Activity;

public interface AdDelegate {

	void adDismissed(Ad ad);

	void adFetchFailed(Ad ad);

	void adFetched(Ad ad);

	Activity getAdActivity();
}
