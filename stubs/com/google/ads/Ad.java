// Stand-in for the ad SDK's Ad type, which is not served by any registry. No ad network is reached.
package com.google.ads;

/**
 * Something that shows ads; listeners are told which one an event came from.
 */
public interface Ad {
}
