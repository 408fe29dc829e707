/*
 * Gathers general device values in its constructor: platform and OS, locale, time zone,
 * advertising ID, screen size, Bluetooth device name, IPv4 address, last known location, package
 * name and the SDK's own identifiers. Each value goes through the inherited setParameter, either
 * with a value or with null and an unavailability reason. The shared DeviceChecker gates the
 * Bluetooth, network and location reads. The last known location is looked up first and used later
 * for latitude and longitude. The advertising ID request completes on its own single-thread
 * executor, so its callback's setParameter runs whenever the future finishes, separately from the
 * rest of the constructor.
 */
package com.talrono.judo3ds2.parameters.provider

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.ads.identifier.AdvertisingIdClient
import androidx.ads.identifier.AdvertisingIdInfo

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Reported here as SDK_VERSION and also returned by the gathering service's getSDKVersion.
 */
internal const val JUDO_3DS_SDK_VERSION = "1.4.1"

@SuppressLint("MissingPermission")
internal class CommonDeviceParametersProvider(context: Context, sharedPreferenceHelper: SharedPreferenceHelper, private val device: DeviceChecker) :
    RootDeviceParametersProvider() {

    init {
        val location = getLastKnownLocation(context)

        setParameter(DeviceParameterType.PLATFORM, "Android")
        setParameter(DeviceParameterType.DEVICE_MODEL, Build.MODEL)
        // OS_NAME holds the release string, such as "13", and OS_VERSION holds the API level as
        // text, such as "33".
        setParameter(DeviceParameterType.OS_NAME, Build.VERSION.RELEASE)
        setParameter(DeviceParameterType.OS_VERSION, Build.VERSION.SDK_INT.toString())

        // Configuration.locales exists only from API 24. Older devices record LOCALE as
        // unavailable instead.
        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            setParameter(DeviceParameterType.LOCALE, context.resources.configuration.locales[0].toLanguageTag())
        } else {
            setParameter(DeviceParameterType.LOCALE, null, DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED)
        }

        setParameter(DeviceParameterType.TIMEZONE, TimeZone.getDefault().displayName)

        // Starts the asynchronous lookup. The next line then records ADVERTISING_ID as unavailable
        // in the constructor's own flow, whatever the callback reports later.
        determineAdvertisingInfo(context)
        setParameter(DeviceParameterType.ADVERTISING_ID, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)

        // Fills metrics from the default display. The result is written as width then height, for
        // example "1080x2400".
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .getMetrics(metrics)
        setParameter(DeviceParameterType.SCREEN_RESOLUTION, "${metrics.widthPixels}x${metrics.heightPixels}")

        val hasBluetoothFeature = device.hasFeature(PackageManager.FEATURE_BLUETOOTH)
        // From API 31, both BLUETOOTH and BLUETOOTH_CONNECT must be granted. Below that, BLUETOOTH
        // alone is enough.
        val isBluetoothFeatureEnabled = if (VERSION.SDK_INT >= VERSION_CODES.S) {
            device.isPermissionGranted(Manifest.permission.BLUETOOTH) && device.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            device.isPermissionGranted(Manifest.permission.BLUETOOTH)
        }

        if (hasBluetoothFeature && isBluetoothFeatureEnabled) {
            setParameter(DeviceParameterType.DEVICE_NAME, BluetoothAdapter.getDefaultAdapter().name)
        } else {
            setParameter(DeviceParameterType.DEVICE_NAME, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }

        getIPAddress()

        // Latitude and longitude both come from the same location. A null location marks both as
        // unavailable.
        location?.latitude?.let {
            setParameter(DeviceParameterType.LATITUDE, it.toString())
        } ?: run {
            setParameter(DeviceParameterType.LATITUDE, null, DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED)
        }

        location?.longitude?.let {
            setParameter(DeviceParameterType.LONGITUDE, it.toString())
        } ?: run {
            setParameter(DeviceParameterType.LONGITUDE, null, DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED)
        }

        // Reads the package name back through the ApplicationInfo of this app's own package.
        setParameter(
            DeviceParameterType.APPLICATION_PACKAGE_NAME,
            context.applicationContext.packageManager.getApplicationInfo(context.packageName, 0).packageName
        )

        val sdkAppID = sharedPreferenceHelper.getOrGenerateNewSdkAppId()
        setParameter(DeviceParameterType.SDK_APP_ID, sdkAppID)
        setParameter(DeviceParameterType.SDK_VERSION, JUDO_3DS_SDK_VERSION)
    }

    /**
     * When no advertising ID provider is present, ADVERTISING_ID is recorded as unavailable at
     * once. Otherwise a null ID and a failed future are both recorded with the same null-or-blank
     * reason.
     */
    private fun determineAdvertisingInfo(context: Context) {
        if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(context)) {
            val adInfoListenableFuture: ListenableFuture<AdvertisingIdInfo> = AdvertisingIdClient.getAdvertisingIdInfo(context)

            Futures.addCallback(
                adInfoListenableFuture,
                object : FutureCallback<AdvertisingIdInfo?> {
                    override fun onSuccess(adInfo: AdvertisingIdInfo?) {
                        adInfo?.id?.let {
                            setParameter(DeviceParameterType.ADVERTISING_ID, it)
                        } ?: run {
                            setParameter(DeviceParameterType.ADVERTISING_ID, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
                        }
                    }

                    override fun onFailure(t: Throwable) {
                        setParameter(DeviceParameterType.ADVERTISING_ID, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
                    }
                },
                Executors.newSingleThreadExecutor()
            )
        } else {
            setParameter(DeviceParameterType.ADVERTISING_ID, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }
    }

    /**
     * Needs both INTERNET and ACCESS_NETWORK_STATE. It then walks every interface and address, and
     * calls setParameter for each non-loopback IPv4 address in enumeration order. If nothing
     * matches, this method records no IP_ADDRESS entry. A SocketException during enumeration
     * records it as unavailable.
     */
    private fun getIPAddress() {
        if (device.isPermissionGranted(Manifest.permission.INTERNET) && device.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                val networkInterfaces = NetworkInterface.getNetworkInterfaces()

                while (networkInterfaces.hasMoreElements()) {
                    val networkInterface = networkInterfaces.nextElement()
                    val inetAddresses = networkInterface.inetAddresses

                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress = inetAddresses.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            setParameter(DeviceParameterType.IP_ADDRESS, inetAddress.hostAddress)
                        }
                    }
                }
            } catch (e: SocketException) {
                setParameter(DeviceParameterType.IP_ADDRESS, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
            }
        } else {
            setParameter(DeviceParameterType.IP_ADDRESS, null, DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED)
        }
    }

    /**
     * Scans only enabled providers and keeps the location with the greatest time. For example, a
     * fix at time 1000 from one provider is replaced by a fix at 2000 from another. If the first
     * provider returns null, the next non-null result is taken as is. Without fine or coarse
     * location permission, no provider is queried and the result is null.
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        var bestLocation: Location? = null

        for (provider in providers) {
            if (device.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                device.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
            ) {
                if (bestLocation == null) {
                    bestLocation = locationManager.getLastKnownLocation(provider)
                } else {
                    val newLocation = locationManager.getLastKnownLocation(provider)
                    if (newLocation != null && newLocation.time > bestLocation.time) {
                        bestLocation = newLocation
                    }
                }
            }
        }

        return bestLocation
    }
}
