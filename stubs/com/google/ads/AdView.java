// Stand-in for the ad SDK's AdView, which is not served by any registry. It shows no ads: there is
// no ad network here, so every request fails and its listener is told so.
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The banner view.
 */
public class AdView extends FrameLayout implements Ad {

    private AdListener adListener;

    /**
     * adSize and adUnitId are ignored here, so no banner size is set, unlike the SDK's AdView,
     * which takes its size from the AdSize.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Requests an ad. With no ad network, the listener hears at once that none was received.
     *
     * @param adRequest The request
     */
    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NETWORK_ERROR);
        }
    }

    /**
     * Releases the view.
     */
    public void destroy() {
        adListener = null;
    }

}
