// Stand-in for the Google Mobile Ads SDK's full-screen ad. No ad service is reached: an ad is loaded
// once loadAd has run, and show() on a loaded one closes it at once through the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private boolean loaded;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Displays nothing; unlike the SDK, the ad closes at once.
	 */
	public void show() {
		loaded = false;
		listener.onAdClosed();
	}
}
