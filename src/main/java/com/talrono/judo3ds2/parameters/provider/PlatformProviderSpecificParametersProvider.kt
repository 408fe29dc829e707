/*
 * Gathers platform-level device values once, when the object is built, and records each under a
 * PROVIDER_ parameter type through the inherited setParameter. Each value is first computed into a
 * local in the init block, and then all of them are stored in one run at the end. A value that
 * cannot be produced is stored as null together with a DeviceParameterUnavailabilityReason. Input
 * types are collected as two-character codes in a list and stored as JSON, and languages are split
 * from a comma-joined tag string and also stored as JSON.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.core.os.LocaleListCompat
import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason
import java.util.TimeZone

/**
 * The class has no members of its own and all its work runs in init, so a new instance must be
 * built to reflect changed device settings.
 */
internal class PlatformProviderSpecificParametersProvider(context: Context,
                                                          sharedPreferenceHelper: SharedPreferenceHelper) : RootDeviceParametersProvider() {

    init {
        val PROVIDER_PLATFORM_VALUE = "Android"
        val PROVIDER_DEVICE_MODEL_VALUE = Build.MODEL
        val PROVIDER_OS_NAME_VALUE = Build.VERSION.RELEASE

        var PROVIDER_LOCALE_VALUE: String?
        val PROVIDER_LOCALE_REASON: DeviceParameterUnavailabilityReason?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Takes the first, highest-priority locale of the configuration; toLanguageTag gives a
            // BCP 47 tag such as en-GB.
            PROVIDER_LOCALE_VALUE = context.resources.configuration.locales[0].toLanguageTag()
            PROVIDER_LOCALE_REASON = null
        } else {
            // The locale is only captured on Android 7.0 (API level 24) and above.
            PROVIDER_LOCALE_VALUE = null
            PROVIDER_LOCALE_REASON = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
        }

        // TimeZone.getDisplayName gives the long, localized name of the zone, not its ID.
        val PROVIDER_TIMEZONE_VALUE = TimeZone.getDefault().displayName

        val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        // getMetrics fills displayMetrics in place, so the width and height read below depend on
        // this call coming first.
        display.getMetrics(displayMetrics)

        val PROVIDER_SCREEN_RESOLUTION_VALUE = displayMetrics.widthPixels.toString() + "x" + displayMetrics.heightPixels.toString() // e.g. “1080x1920” (meaning 1080 pixels wide and 1920 pixels high)

        val PROVIDER_DEVICE_ID_VALUE = sharedPreferenceHelper.getOrGenerateNewSdkAppId()

        // Collects the input types in use on the device.
        var PROVIDER_INPUT_TYPE_ARRAY: ArrayList<String>? = ArrayList()

        val USES_VOICE_DETECTION = "voice"
        val USES_GESTURE_DETECTION = "gesture"
        val PHYSICAL_KEYBOARD_USED = "02"
        val ON_SCREEN_KEYBOARD_USED = "01"
        // inputMethodSettingsString keeps track of the enabled input methods, which may incl. voice detection or gesture detection.
        var inputMethodSettingsString = ""
        // Applying only to Android versions equal or below Android 13 (API level 33).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            // The enabled input method IDs are read only up to API 33; on later versions the
            // string stays empty, so neither the voice code nor the gesture code is added below.
            inputMethodSettingsString = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ENABLED_INPUT_METHODS)
        }
        // Keeps track of the current keyboard configuration
        var USES_PHYSICAL_KEYBOARD = context.resources.configuration.keyboard == Configuration.KEYBOARD_NOKEYS

        // Exactly one keyboard code, 02 or 01, goes first in the list.
        if (USES_PHYSICAL_KEYBOARD) {
            PROVIDER_INPUT_TYPE_ARRAY?.add(PHYSICAL_KEYBOARD_USED)
        } else {
            PROVIDER_INPUT_TYPE_ARRAY?.add(ON_SCREEN_KEYBOARD_USED)
        }

        // Check whether voice or gesture detection is enabled among the input methods.
        if (inputMethodSettingsString.contains(USES_VOICE_DETECTION)) {
            // 04 = User is using a Voice Detection Component on the device
            PROVIDER_INPUT_TYPE_ARRAY?.add("04")
        }

        // Voice and gesture are tested independently by substring, so a device with both would get
        // a list such as ["01","04","05"].
        if (inputMethodSettingsString.contains(USES_GESTURE_DETECTION)) {
            // 05 = User is using a Gesture Detection Component on the device
            PROVIDER_INPUT_TYPE_ARRAY?.add("05")
        }

        var PROVIDER_INPUT_TYPE_REASON: DeviceParameterUnavailabilityReason? = null
        var PROVIDER_INPUT_TYPE_VALUE: String? = null
        // When the list has entries the reason stays null, and otherwise the value stays null, so
        // exactly one of the two is set.
        if (PROVIDER_INPUT_TYPE_ARRAY.isNullOrEmpty()) {
            PROVIDER_INPUT_TYPE_REASON = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        } else {
            PROVIDER_INPUT_TYPE_VALUE = PROVIDER_INPUT_TYPE_ARRAY.toJson()
        }

        // PROVIDER_OUTPUT_TYPE is not supported
        var PROVIDER_OUTPUT_TYPE_VALUE: String? = null
        val PROVIDER_OUTPUT_TYPE_REASON = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK

        // Logo preference colour is always stored as the fixed code 01, with no reason.
        var PROVIDER_LOGO_PREFERENCE_COLOUR_VALUE = "01"

        val LIST_ELEMENT_SEGMENTATION_DELIMITER = ","
        // LocaleListCompat.toLanguageTags joins tags with commas, so splitting gives one entry per
        // preferred language; for example, "en-GB,fr-FR" becomes [en-GB, fr-FR].
        val PROVIDER_LANGUAGES_VALUE = LocaleListCompat.getDefault().toLanguageTags().split(LIST_ELEMENT_SEGMENTATION_DELIMITER)

        // PROVIDER_USER_ID is not captured.
        var PROVIDER_USER_ID_VALUE: String? = null
        val PROVIDER_USER_ID_REASON = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK

        // PROVIDER_DEVICE_TYPE is not captured.
        var PROVIDER_DEVICE_TYPE_VALUE: String? = null
        val PROVIDER_DEVICE_TYPE_REASON = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK

        // The two-argument calls pass only a value, and the three-argument calls also pass the
        // reason computed above, which is null whenever a value exists.
        setParameter(PROVIDER_PLATFORM, PROVIDER_PLATFORM_VALUE)
        setParameter(PROVIDER_DEVICE_MODEL, PROVIDER_DEVICE_MODEL_VALUE)
        setParameter(PROVIDER_OS_NAME, PROVIDER_OS_NAME_VALUE)
        setParameter(PROVIDER_LOCALE, PROVIDER_LOCALE_VALUE, PROVIDER_LOCALE_REASON)
        setParameter(PROVIDER_TIMEZONE, PROVIDER_TIMEZONE_VALUE)
        setParameter(PROVIDER_SCREEN_RESOLUTION, PROVIDER_SCREEN_RESOLUTION_VALUE)
        setParameter(PROVIDER_DEVICE_ID, PROVIDER_DEVICE_ID_VALUE)
        setParameter(PROVIDER_INPUT_TYPE, PROVIDER_INPUT_TYPE_VALUE, PROVIDER_INPUT_TYPE_REASON)
        setParameter(PROVIDER_OUTPUT_TYPE, PROVIDER_OUTPUT_TYPE_VALUE, PROVIDER_OUTPUT_TYPE_REASON)
        setParameter(PROVIDER_LOGO_PREFERENCE_COLOUR, PROVIDER_LOGO_PREFERENCE_COLOUR_VALUE)
        setParameter(PROVIDER_LANGUAGES, PROVIDER_LANGUAGES_VALUE.toJson())

        // PROVIDER_USER_ID is not captured.
        setParameter(PROVIDER_USER_ID, PROVIDER_USER_ID_VALUE, PROVIDER_USER_ID_REASON)
        // PROVIDER_DEVICE_TYPE is not captured.
        setParameter(PROVIDER_DEVICE_TYPE, PROVIDER_DEVICE_TYPE_VALUE, PROVIDER_DEVICE_TYPE_REASON)
        // Calls getOrGenerateNewSdkAppId a second time instead of reusing
        // PROVIDER_DEVICE_ID_VALUE, so this entry takes whatever that second call returns.
        setParameter(PROVIDER_ORIGINATING_DEVICE_ID, sharedPreferenceHelper.getOrGenerateNewSdkAppId())
    }
}
