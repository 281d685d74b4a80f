/*
 * Stand-in for the Millennial Media ad SDK, which no registry serves. No ad is ever requested,
 * fetched or shown; only the members that the app calls exist.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {

	public static void initialize(Context context) {
	}
}
