/*
 * Each send call starts a fetch and, on a non-null answer, replaces its list; a null answer keeps
 * the old value. Plain recent addresses land in recentAddresses, and the location-based ones land
 * in the cache object.
 */
package com.ralvirex.premiumapp3.services

import com.ralvirex.premiumapp3.feed.GetRecentAddresses
import com.ralvirex.premiumapp3.feed.GetRecentAddressesForLocation
import com.ralvirex.premiumapp3.feed.cache.CheckGetRecentAddressesForLocationCache

/**
 * The user's recent addresses, refreshed from the server.
 */
object AddressController {

    var recentAddresses: List<String> = emptyList()
        private set

    fun sendGetRecentAddresses() {
        GetRecentAddresses.perform { result -> result?.let { recentAddresses = it } }
    }

    fun sendGetRecentAddressesForLocation() {
        GetRecentAddressesForLocation.perform { result -> result?.let { CheckGetRecentAddressesForLocationCache.addresses = it } }
    }
}
