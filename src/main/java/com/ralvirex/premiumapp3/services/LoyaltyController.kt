package com.ralvirex.premiumapp3.services

import com.ralvirex.premiumapp3.feed.GetLoyalty

/**
 * The user's loyalty points, fetched once and kept until cleared.
 */
object LoyaltyController {

    private var points: Int? = null

    fun getPoints(onResult: (Int?) -> Unit) {
        // A cached value answers at once without asking the server. A null answer is never cached,
        // so the next call fetches again.
        points?.let { return onResult(it) }
        GetLoyalty.perform { result ->
            points = result?.points
            onResult(points)
        }
    }

    fun clear() {
        points = null
    }
}
