/*
 * Adds warnings once, when constructed, based on build properties, su binaries at fixed paths and
 * the debugger state. Each check adds at most one warning, so a device carries between zero and
 * three.
 */
package com.talrono.judo3ds2.parameters.provider

import android.os.Build
import android.os.Debug
import com.talrono.judo3ds2.model.Warning
import java.io.File

/** The EMVCo security warnings it can see: a rooted or test-keys build, an emulator, an attached debugger. */
internal class DeviceWarningsProvider : RootDeviceParametersProvider() {

    init {
        // Either a test-keys build tag or any one of the three su paths is enough for SW01.
        if (Build.TAGS?.contains("test-keys") == true || listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() }) {
            addWarning(Warning("SW01", "The device is jailbroken."))
        }
        // Any one of the four build hints is enough to mark an emulator.
        if (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
        ) {
            addWarning(Warning("SW03", "An emulator is being used to run the App."))
        }
        if (Debug.isDebuggerConnected()) {
            addWarning(Warning("SW04", "A debugger is attached to the App."))
        }
    }
}
