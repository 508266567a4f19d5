// Stand-in for the ad service's banner view; it shows no ads.
package com.facebook.ads;

/**
 * Not a View in this stub, unlike the library's AdView, which is a layout placed in the view tree.
 */
public class AdView {
    public void destroy() {
    }
}
