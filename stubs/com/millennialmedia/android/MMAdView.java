/*
 * Stand-in for the Millennial Media ad SDK, which no registry serves. No ad is ever requested,
 * fetched or shown; only the members that the app calls exist.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner view of the layouts: an empty view that stays blank; every request fails. */
public class MMAdView extends View implements MMAd {

	private RequestListener listener;

	public MMAdView(Context context) {
		super(context);
	}

	public MMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setApid(String apid) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/** Tells the listener, if any, that no ad is available. */
	public void getAd() {
		if (listener != null) {
			listener.requestFailed(this, new MMException());
		}
	}

	public void setWidth(int width) {
	}

	public void setHeight(int height) {
	}
}
