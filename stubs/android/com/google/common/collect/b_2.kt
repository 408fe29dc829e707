// Stand-in for com.google.common.collect.b_2, a helper the 3-D Secure kit calls that Guava does not
// have: j() gives a LocaleList's first locale.
package com.google.common.collect

import android.os.LocaleList
import java.util.Locale

object b_2 {
    @JvmStatic
    fun j(locales: LocaleList): Locale = locales.get(0)
}
