/*
 * Checks the generated view binding of the billing details form under Robolectric, using one
 * inflation per test instance. Every public field must be a view whose id is the resource id of
 * the same name. The ten text input layouts must carry distinct, non-blank hints, and the back and
 * submit buttons must fit side by side in the bottom app bar. Binding a tree that lacks a required
 * view must fail and name that view's id.
 */
package com.talrono.judokit.android

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talrono.judokit.android.databinding.BillingDetailsFormViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingDetailsFormViewBindingTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.google.android.material.R.style.Theme_MaterialComponents_Light)
    private val binding = BillingDetailsFormViewBinding.inflate(LayoutInflater.from(context))

    @Test
    fun bindsEveryViewOfTheLayout() {
        // Reflection's public fields are the views in this generated class; the field name is the
        // failure message, and getIdentifier gives 0 when no id of that name exists, so a misnamed
        // field fails.
        BillingDetailsFormViewBinding::class.java.fields.forEach {
            assertEquals(it.name, context.resources.getIdentifier(it.name, "id", context.packageName), (it.get(binding) as View).id)
        }
    }

    @Test
    fun fieldsAreLabelledAndBothButtonsShow() = with(binding) {
        val fields = listOf(emailTextInputLayout, countryTextInputLayout, stateTextInputLayout, cityTextInputLayout, postalCodeTextInputLayout,
            phoneCountryCodeTextInputLayout, mobileNumberTextInputLayout, addressLine1TextInputLayout, addressLine2TextInputLayout, addressLine3TextInputLayout)
        // Blank hints are dropped and duplicates merge in the set, so with two fields both hinted
        // "City" the size is 9, not 10, and the test fails.
        assertEquals(fields.size, fields.map { it.hint?.toString().orEmpty() }.filter { it.isNotBlank() }.toSet().size)
        // An inflated view that was never measured or laid out has zero width, so the tree is laid
        // out at an exact 1080x1920 before positions are compared.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        assertTrue(billingDetailsBackButton.width > 0 && billingDetailsSubmitButton.left >= billingDetailsBackButton.right)
        assertTrue(billingDetailsSubmitButton.width > 0 && billingDetailsSubmitButton.right <= billingDetailsBottomAppBar.width)
    }

    @Test
    fun missingViewIsNamed() {
        binding.flow2.let { (it.parent as ViewGroup).removeView(it) }
        // The generated bind looks up each required view and throws a NullPointerException whose
        // message names the first one it cannot find.
        val e = assertThrows(NullPointerException::class.java) { BillingDetailsFormViewBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: ${context.packageName}:id/flow2", e.message)
    }
}
