/*
 * Checks two model behaviours: AcsUiType converts to and from two-digit JSON strings with Gson,
 * and an AcsImage, including a null URL, comes back equal after a Parcel round trip.
 */
package com.talrono.judo3ds2.api.model

import android.os.Parcel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcsModelTest {

    @Test
    fun uiTypeUsesTwoDigitCodesInJson() {
        assertEquals("\"04\"", Gson().toJson(AcsUiType.OOB))
        assertEquals(AcsUiType.TEXT, Gson().fromJson("\"01\"", AcsUiType::class.java))
    }

    @Test
    fun imageSurvivesParcel() {
        val image = AcsImage("https://acs.test/high.png", null, "https://acs.test/medium.png")
        val parcel = Parcel.obtain()
        parcel.writeParcelable(image, 0)
        // The read position is reset to the start before reading back.
        parcel.setDataPosition(0)
        @Suppress("DEPRECATION")
        assertEquals(image, parcel.readParcelable<AcsImage>(AcsImage::class.java.classLoader))
        parcel.recycle()
    }
}
