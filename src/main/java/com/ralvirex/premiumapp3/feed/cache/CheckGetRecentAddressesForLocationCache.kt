package com.ralvirex.premiumapp3.feed.cache

/**
 * The recent addresses near the user's location, kept until cleared.
 */
object CheckGetRecentAddressesForLocationCache {

    /**
     * null means nothing is cached yet or the cache was cleared. An empty list is a cached answer.
     */
    var addresses: List<String>? = null

    fun clear() {
        addresses = null
    }
}
