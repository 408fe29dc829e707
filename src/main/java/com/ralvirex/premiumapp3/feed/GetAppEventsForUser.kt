/*
 * A task whose answer is read through a Gson TypeToken as a list of AppEvent, because a plain
 * class literal would lose the element type; perform forwards the list, or null, to onResult.
 */
package com.ralvirex.premiumapp3.feed

import com.google.gson.reflect.TypeToken
import com.ralvirex.premiumapp3.feeddata.AppEvent
import com.ralvirex.premiumapp3.utils.Tasks

/** The user's booking events after [lastEventUpdate], oldest first. */
class GetAppEventsForUser(val lastEventUpdate: Long) : Tasks<List<AppEvent>>(object : TypeToken<List<AppEvent>>() {}.type) {
    companion object {
        fun perform(lastEventUpdate: Long, onResult: (List<AppEvent>?) -> Unit) = GetAppEventsForUser(lastEventUpdate).execute(onResult)
    }
}
