/*
 * Stand-in for the Millennial Media ad SDK, which no registry serves. No ad is ever requested,
 * fetched or shown; only the members that the app calls exist.
 */
package com.millennialmedia.android;

import android.content.Context;

/** An interstitial that never has an ad to display. */
public class MMInterstitial {

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
	}

	public void fetch() {
	}

	public boolean isAdAvailable() {
		return false;
	}

	public boolean display() {
		return false;
	}
}
