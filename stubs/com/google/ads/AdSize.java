// Stand-in for the ad SDK's AdSize, which is not served by any registry. No ad network is reached.
package com.google.ads;

/**
 * The size of an ad.
 */
public class AdSize {

    /**
     * The standard banner.
     */
    public static final AdSize BANNER = new AdSize();

}
