package com.talrono.judo3ds2.parameters.provider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/**
 * Reading Settings.Secure.ANDROID_ID triggers the HardwareIds lint check, which is suppressed
 * here.
 */
@SuppressLint("HardwareIds")
internal class SettingsSecureDeviceParametersProvider(context: Context,
                                                      device: DeviceChecker) : RootDeviceParametersProvider() {

    /**
     * Each Settings.Secure read returns null when the key has no value. Null is then stored as
     * unavailable, with a reason chosen per key rather than one shared rule.
     */
    init {

        // Whether the app holds the REQUEST_INSTALL_PACKAGES permission.
        var isTheUserAllowingItsAppForNonMarketInstallsEnabled = false

        // The permission check runs only on Android 6.0 (API level 23) and above; below that the
        // flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                device.isPermissionGranted(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            isTheUserAllowingItsAppForNonMarketInstallsEnabled = true
        }

        /**
         * Accessibility accessibility_display_inversion_enabled
         */
        val ACCESSIBILITY_DISPLAY_INVERSION_ENABLED_VALUE = Settings.Secure.getString(context.contentResolver, "accessibility_display_inversion_enabled")
        // The raw setting string is passed through unchanged, without being parsed to a boolean.
        if (ACCESSIBILITY_DISPLAY_INVERSION_ENABLED_VALUE != null) {
            setParameter(ACCESSIBILITY_DISPLAY_INVERSION_ENABLED, ACCESSIBILITY_DISPLAY_INVERSION_ENABLED_VALUE)
        } else {
            setParameter(ACCESSIBILITY_DISPLAY_INVERSION_ENABLED, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }

        /**
         * Accessibility Enabled
        accessibility_enabled Whether accessibility is enabled.
         */
        val ACCESSIBILITY_ENABLED_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        if (ACCESSIBILITY_ENABLED_VALUE != null) {
            setParameter(ACCESSIBILITY_ENABLED, ACCESSIBILITY_ENABLED_VALUE)
        } else {
            // Unlike inversion, a null here is reported as a platform or deprecation gap rather
            // than as a blank value.
            setParameter(ACCESSIBILITY_ENABLED, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }

        /**
         * Accessibility Speak Password Enabled
        accessibility_speak_password Whether to speak passwords while in accessibility mode.
        Deprecated, so it is always reported as unavailable.
         */
        setParameter(ACCESSIBILITY_SPEAK_PASSWORD, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)

        /**
         * ALLOWED_GEOLOCATION_ORIGINS Network location provider origins that allowed to be used for location fixes for the given origin.
         */
        val ALLOWED_GEOLOCATION_ORIGINS_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS)
        if (ALLOWED_GEOLOCATION_ORIGINS_VALUE != null) {
            setParameter(ALLOWED_GEOLOCATION_ORIGINS, ALLOWED_GEOLOCATION_ORIGINS_VALUE)
        } else {
            setParameter(ALLOWED_GEOLOCATION_ORIGINS, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }

        /**
         * Android ID
        android_id A 64-bit number (as a hex string) that is randomly generated on the device's first boot and should remain constant for the lifetime of the device.
         */
        val ANDROID_ID_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The ID is stored as the raw hex string returned by the platform.
        if (ANDROID_ID_VALUE != null) {
            setParameter(ANDROID_ID, ANDROID_ID_VALUE)
        } else {
            setParameter(ANDROID_ID, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }


        /**
         * Default Input Method
        default_input_method ID of the current input method.
         */
        val INPUT_METHOD_DEFAULT_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        if (INPUT_METHOD_DEFAULT_VALUE != null) {
            setParameter(DEFAULT_INPUT_METHOD, INPUT_METHOD_DEFAULT_VALUE)
        } else {
            setParameter(DEFAULT_INPUT_METHOD, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }



        /**
         * enabled_accessibility_services List of the enabled accessibility providers.
         */
        val ENABLED_ACCESSIBILITY_SERVICES_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        if (ENABLED_ACCESSIBILITY_SERVICES_VALUE != null) {
            setParameter(ENABLED_ACCESSIBILITY_SERVICES, ENABLED_ACCESSIBILITY_SERVICES_VALUE)
        } else {
            setParameter(ENABLED_ACCESSIBILITY_SERVICES, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }



        /**
         * Enabled Input Methods
        enabled_input_methods List of input methods that are currently enabled. This is a string
        of the IDs of all enabled input methods, formatted as a list of
        ID strings, separated by ':'.
        Only read on Android 13 (API level 33) and below.
         */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            // This uses the same API 33 cutoff as the input type detection in the platform
            // provider, so both skip this setting on newer versions.
            val ENABLED_INPUT_METHODS_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
            if (ENABLED_INPUT_METHODS_VALUE != null) {
                setParameter(ENABLED_INPUT_METHODS, ENABLED_INPUT_METHODS_VALUE)
            } else {
                setParameter(ENABLED_INPUT_METHODS, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
            }
        } else {
            // On newer versions the setting is never read and is always reported as unavailable.
            setParameter(ENABLED_INPUT_METHODS, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }


        /**
         * Input Method Selector Visibility
        input_method_selector_visibility Whether the IME should be shown when the user's hard keyboard is attached.
         */
        val INPUT_METHOD_SELECTOR_VISIBILITY_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.INPUT_METHOD_SELECTOR_VISIBILITY)
        if (INPUT_METHOD_SELECTOR_VISIBILITY_VALUE != null) {
            setParameter(INPUT_METHOD_SELECTOR_VISIBILITY, INPUT_METHOD_SELECTOR_VISIBILITY_VALUE)
        } else {
            setParameter(INPUT_METHOD_SELECTOR_VISIBILITY, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }


        /**
         * Install Non Market Apps
        install_non_market_apps Whether to allow installing apps from outside of the
        PlayStore.
         */
        // Applying only to Android versions equal or above Oreo (Android 8.0/API level 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Applying only if user is allowing the app for non-app market installations
            if (isTheUserAllowingItsAppForNonMarketInstallsEnabled) {
                // canRequestPackageInstalls exists only from API level 26. It is queried only when
                // the install permission was found granted, and its result is stored as "true" or
                // "false".
                val packageManager = context.applicationContext.packageManager
                val INSTALL_NON_MARKET_APPS_VALUE = packageManager.canRequestPackageInstalls().toString()
                setParameter(INSTALL_NON_MARKET_APPS, INSTALL_NON_MARKET_APPS_VALUE)
            } else {
                // A missing permission is reported with the same reason as an old platform
                // version, so the two cases cannot be told apart downstream.
                setParameter(INSTALL_NON_MARKET_APPS, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
            }
        } else {
            setParameter(INSTALL_NON_MARKET_APPS, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }


        /**
         * Location Mode
        Reported as whether location is enabled, on Android 9.0 (API level 28) and above.
         */
        var LOCATION_MODE_VALUE: String?
        val locationManager: LocationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Below API level 28 location mode is never read, so no value is sent at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // LocationManager.isLocationEnabled() is available from API level 28 (Android P).
            LOCATION_MODE_VALUE = locationManager.isLocationEnabled().toString()
            // Only an on/off state is stored, as "true" or "false", not a detailed mode.
            setParameter(LOCATION_MODE, LOCATION_MODE_VALUE)
        } else {
            setParameter(LOCATION_MODE, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }


        /**
         * skip_first_use_hints Whether the app navigation drawer has been shown to the
        user the first time.
         */
        val SKIP_FIRST_USE_HINTS_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.SKIP_FIRST_USE_HINTS)
        if (SKIP_FIRST_USE_HINTS_VALUE != null) {
            setParameter(SKIP_FIRST_USE_HINTS, SKIP_FIRST_USE_HINTS_VALUE)
        } else {
            setParameter(SKIP_FIRST_USE_HINTS, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        }
        // Provider/System Property Setting Version is always reported as unavailable.
        setParameter(SYS_PROP_SETTING_VERSION, null, DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)


        /**
         *
         * TTS_DEFAULT_PITCH
        tts_default_pitch Integer property that specifies the default speech pitch for TextToSpeech engines
         */
        val TTS_DEFAULT_PITCH_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_PITCH)
        // Pitch and rate are kept as the raw setting strings, not parsed integers.
        if (TTS_DEFAULT_PITCH_VALUE != null) {
            setParameter(TTS_DEFAULT_PITCH, TTS_DEFAULT_PITCH_VALUE)
        } else {
            setParameter(TTS_DEFAULT_PITCH, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }

        /**
         * TTS_DEFAULT_RATE
        tts_default_rate Integer property that specifies the default speech rate for TextToSpeech engines
         */
        val TTS_DEFAULT_RATE_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_RATE)
        if (TTS_DEFAULT_RATE_VALUE != null) {
            setParameter(TTS_DEFAULT_RATE, TTS_DEFAULT_RATE_VALUE)
        } else {
            setParameter(TTS_DEFAULT_RATE, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }

        /**
         * TTS_DEFAULT_SYNTH
        tts_default_synth Default text-to-speech engine
         */
        val TTS_DEFAULT_SYNTH_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)
        if (TTS_DEFAULT_SYNTH_VALUE != null) {
            setParameter(TTS_DEFAULT_SYNTH, TTS_DEFAULT_SYNTH_VALUE)
        } else {
            setParameter(TTS_DEFAULT_SYNTH, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }

        /**
         * TTS_ENABLED_PLUGINS
        tts_enabled_plugins CSV list of the TTS engines that are currently enabled
         */
        val TTS_ENABLED_PLUGINS_VALUE = Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_ENABLED_PLUGINS)
        // The comma-separated list is passed as one string, unlike PROVIDER_LANGUAGES, which is
        // split and serialised to JSON.
        if (TTS_ENABLED_PLUGINS_VALUE != null) {
            setParameter(TTS_ENABLED_PLUGINS, TTS_ENABLED_PLUGINS_VALUE)
        } else {
            setParameter(TTS_ENABLED_PLUGINS, null, DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK)
        }
    }
}
