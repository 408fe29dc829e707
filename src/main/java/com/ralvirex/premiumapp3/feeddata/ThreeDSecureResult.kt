/*
 * Holds the 3-D Secure page's url; threeDPageData may be null.
 */
package com.ralvirex.premiumapp3.feeddata

class ThreeDSecureResult(val threeDPageData: ThreeDSecurePage?) {
    class ThreeDSecurePage(val url: String)
}
