// Stand-in for the ad SDK's AdListener, which is not served by any registry. No ad network is reached.
package com.google.ads;

/**
 * Told what became of an ad request and of the screens an ad opens.
 */
public interface AdListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);

}
