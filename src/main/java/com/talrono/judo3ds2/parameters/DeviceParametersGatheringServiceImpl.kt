/*
 * Collects device data by running a fixed list of providers and merging what each reports into one
 * DeviceParameters object held by this service, then turns that object into a DeviceData.
 * retrieveParameters builds ten providers that share one DeviceChecker, and gatherParameters calls
 * retrieveParameters on each in list order, adding its available values, unavailable reasons and
 * warnings to the shared object. The platform-specific provider runs only as a fallback when both
 * maps are still empty. The object is only replaced by cleanUp, so results from earlier calls stay
 * in it until cleanUp is called.
 */
package com.talrono.judo3ds2.parameters

import android.content.Context

import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.model.DeviceData
import com.talrono.judo3ds2.model.Warning
import com.talrono.judo3ds2.parameters.provider.BluetoothDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.CommonDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.DeviceWarningsProvider
import com.talrono.judo3ds2.parameters.provider.JUDO_3DS_SDK_VERSION
import com.talrono.judo3ds2.parameters.provider.PackageManagerDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.PhoneBuildDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.PlatformProviderSpecificParametersProvider
import com.talrono.judo3ds2.parameters.provider.RootDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.SettingsGlobalDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.SettingsSecureDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.SettingsSystemDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.TelephonyDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.WifiDeviceParametersProvider

internal class DeviceParametersGatheringServiceImpl : DeviceParametersGatheringService {

    /**
     * Accumulates across every retrieveParameters call. Only cleanUp resets it.
     */
    private var parameters = DeviceParameters()

    /**
     * Merges provider results in list order. With map putAll, a key reported by a later provider
     * replaces the value from an earlier one. Warnings are appended, so repeated calls without
     * cleanUp add the same warnings again.
     */
    private fun gatherParameters(providers: List<RootDeviceParametersProvider>) {
        providers.stream()
            .map { it.retrieveParameters() }
            .forEach {
                parameters.also { parameters ->
                    parameters.available.putAll(it.available)
                    parameters.unavailable.putAll(it.unavailable)
                    parameters.warnings.addAll(it.warnings)
                }
            }
    }

    /**
     * Swaps in a fresh DeviceParameters. Callers still holding the old maps or warning list keep
     * the old data.
     */
    override fun cleanUp() {
        parameters = DeviceParameters()
    }

    /**
     * Returns the live list rather than a copy, so it reflects later merges and changes made by
     * the caller.
     */
    override fun getWarnings(): MutableList<Warning> = parameters.warnings

    override fun retrieveParameters(context: Context): DeviceData {
        // One checker instance is passed to every provider that takes one, so all permission and
        // feature checks in a run go through the same object.
        val checker = DeviceChecker(context)
        gatherParameters(
            listOf(
                CommonDeviceParametersProvider(context, SharedPreferenceHelper(context), checker),
                TelephonyDeviceParametersProvider(context, checker),
                WifiDeviceParametersProvider(context, checker),
                BluetoothDeviceParametersProvider(context, checker),
                PhoneBuildDeviceParametersProvider(context, checker),
                SettingsSecureDeviceParametersProvider(context, checker),
                SettingsGlobalDeviceParametersProvider(context),
                SettingsSystemDeviceParametersProvider(context),
                PackageManagerDeviceParametersProvider(context),
                DeviceWarningsProvider()
            )
        )

        // The fallback provider runs only when the ten providers together reported nothing at all,
        // either available or unavailable.
        if (parameters.available.isEmpty() && parameters.unavailable.isEmpty()) {
            gatherParameters(listOf(PlatformProviderSpecificParametersProvider(context, SharedPreferenceHelper(context))))
        }

        // The available map is passed as the same object the service keeps accumulating into.
        val available = parameters.available
        // An empty map becomes null, so callers see either null or a non-empty map.
        val unavailable =
            if (parameters.unavailable.isEmpty()) null
            else parameters.unavailable
        // Warnings are reduced to their ids. No warnings gives null rather than an empty list.
        val warnings =
            if (parameters.warnings.isEmpty()) null
            else
                parameters.warnings
                    .map { it.id }
                    .toMutableList()

        return DeviceData(available, unavailable, warnings)
    }

    override fun getSDKVersion(): String = JUDO_3DS_SDK_VERSION
}
