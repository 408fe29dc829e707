/*
 * Records six Wi-Fi parameters once, at construction. Without ACCESS_WIFI_STATE, all six are
 * marked RE03. With it, the three capability values are always available, while BSSID and SSID
 * also need ACCESS_FINE_LOCATION and fall back to RE03 without it.
 */
package com.talrono.judo3ds2.parameters.provider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/** The current Wi-Fi connection and the adapter's capabilities; BSSID and SSID also need a location permission. */
@SuppressLint("MissingPermission")
internal class WifiDeviceParametersProvider(context: Context, device: DeviceChecker) : RootDeviceParametersProvider() {

    init {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val blank = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        val prompt = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED

        if (device.isPermissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            // connectionInfo may be null, in which case the network id, and the BSSID and SSID
            // when location is granted, are marked RE04.
            @Suppress("DEPRECATION") val info = wifi.connectionInfo
            if (device.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                setParameter(WIFI_BSSID, info?.bssid, blank)
                setParameter(WIFI_SSID, info?.ssid, blank)
            } else {
                setParameter(WIFI_BSSID, null, prompt)
                setParameter(WIFI_SSID, null, prompt)
            }
            // The network id needs no location permission, so it is set whichever branch above
            // ran.
            setParameter(WIFI_NETWORK_ID, info?.networkId?.toString(), blank)
            setParameter(WIFI_IS_5GHZ_BAND_SUPPORTED, wifi.is5GHzBandSupported.toString())
            setParameter(WIFI_IS_P2P_SUPPORTED, wifi.isP2pSupported.toString())
            setParameter(WIFI_IS_TDLS_SUPPORTED, wifi.isTdlsSupported.toString())
        } else {
            // This list must match the six types set in the granted branch, so that every Wi-Fi id
            // gets an entry whether or not the permission is granted.
            listOf(WIFI_BSSID, WIFI_SSID, WIFI_NETWORK_ID, WIFI_IS_5GHZ_BAND_SUPPORTED, WIFI_IS_P2P_SUPPORTED, WIFI_IS_TDLS_SUPPORTED)
                .forEach { setParameter(it, null, prompt) }
        }
    }
}
