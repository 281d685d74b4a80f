/*
 * Stand-in for the BrightRoll video ad SDK, which no registry serves. Nothing is fetched and no ad
 * is ever shown; only the members that the app calls exist.
 */
package com.brightroll.androidsdk;

/** An ad request that always ends without an ad. */
public class Ad {

	private AdDelegate delegate;
	private final RTB rtb = new RTB();

	public void setDelegate(AdDelegate delegate) {
		this.delegate = delegate;
	}

	public void setSitePlacementId(int id) {
	}

	public RTB getRTB() {
		return rtb;
	}

	/** Reports at once that no ad is available. */
	public void fetch() {
		if (delegate != null) {
			delegate.adFetchFailed(this);
		}
	}

	public void show() {
	}
}
