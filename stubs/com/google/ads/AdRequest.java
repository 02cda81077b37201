// Stand-in for the ad SDK's AdRequest, which is not served by any registry. No ad network is reached.
package com.google.ads;

/**
 * A request for an ad.
 */
public class AdRequest {

    /**
     * Marks a request made from an emulator as a test request.
     */
    public static final String TEST_EMULATOR = "emulator";

    /**
     * Why no ad was received.
     */
    public enum ErrorCode {
        /**
         * Only NETWORK_ERROR exists here, while the SDK's ErrorCode also has other codes, such as
         * NO_FILL and INVALID_REQUEST.
         */
        NETWORK_ERROR
    }

    /**
     * Names a test device. There is no ad network here, so nothing is sent.
     *
     * @param testDevice The test device
     */
    public void addTestDevice(String testDevice) {
    }

}
