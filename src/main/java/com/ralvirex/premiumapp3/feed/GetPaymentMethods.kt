/*
 * Fetches the user's payment methods as a list typed through a Gson TypeToken; perform passes the
 * list, or null, to onResult.
 */
package com.ralvirex.premiumapp3.feed

import com.google.gson.reflect.TypeToken
import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent
import com.ralvirex.premiumapp3.utils.Tasks

class GetPaymentMethods : Tasks<List<GetPaymentMethodsContent>>(object : TypeToken<List<GetPaymentMethodsContent>>() {}.type) {
    companion object {
        fun perform(onResult: (List<GetPaymentMethodsContent>?) -> Unit) = GetPaymentMethods().execute(onResult)
    }
}
