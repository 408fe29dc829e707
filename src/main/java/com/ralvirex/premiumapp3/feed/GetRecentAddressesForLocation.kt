package com.ralvirex.premiumapp3.feed

import com.google.gson.reflect.TypeToken
import com.ralvirex.premiumapp3.utils.Tasks

/** The user's recent addresses near their last pickup. */
class GetRecentAddressesForLocation : Tasks<List<String>>(object : TypeToken<List<String>>() {}.type) {
    companion object {
        /**
         * AddressController stores the answer in CheckGetRecentAddressesForLocationCache, and a
         * null answer keeps the previous cache.
         */
        fun perform(onResult: (List<String>?) -> Unit) = GetRecentAddressesForLocation().execute(onResult)
    }
}
