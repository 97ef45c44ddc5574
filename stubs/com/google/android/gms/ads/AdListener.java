// Stand-in for the Google Mobile Ads SDK's ad listener: the callback that an InterstitialAd calls when
// its ad closes.
package com.google.android.gms.ads;

/**
 * Only onAdClosed is defined here, while the SDK class has further callbacks.
 */
public abstract class AdListener {

	public void onAdClosed() {
	}
}
