// Stand-in for androidx.viewbinding (ViewBinding, ViewBindings), which no registry here serves: the two members
// generated view bindings use.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

interface ViewBinding {
    val root: View
}

object ViewBindings {
    /** The first view with [id] among [rootView]'s descendants (not [rootView] itself), or null. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) rootView.getChildAt(i).findViewById<T>(id)?.let { return it }
        return null
    }
}
