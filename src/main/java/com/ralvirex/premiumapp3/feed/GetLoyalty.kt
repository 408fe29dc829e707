/*
 * Fetches loyalty points; both the Result given to onResult and its points may be null.
 */
package com.ralvirex.premiumapp3.feed

import com.ralvirex.premiumapp3.utils.Tasks

class GetLoyalty : Tasks<GetLoyalty.Result>(Result::class.java) {
    class Result(val points: Int?)

    companion object {
        fun perform(onResult: (Result?) -> Unit) = GetLoyalty().execute(onResult)
    }
}
