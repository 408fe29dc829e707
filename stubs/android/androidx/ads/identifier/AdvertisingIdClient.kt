// Stand-in for androidx.ads:ads-identifier (no registry here serves it): there is no advertising-id
// provider on this device, so none is available and a request fails.
package androidx.ads.identifier

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class AdvertisingIdInfo(val id: String)

object AdvertisingIdClient {
    @JvmStatic
    fun isAdvertisingIdProviderAvailable(context: Context): Boolean = false

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): ListenableFuture<AdvertisingIdInfo> =
        Futures.immediateFailedFuture(IllegalStateException("No advertising ID provider"))
}
