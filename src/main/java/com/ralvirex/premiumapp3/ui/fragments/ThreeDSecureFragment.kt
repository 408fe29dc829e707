/*
 * Shows the payment approval page in a full-screen WebView with JavaScript on, and
 * PaymentController's own client handles its navigation.
 */
package com.ralvirex.premiumapp3.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.ralvirex.premiumapp3.services.PaymentController

/**
 * The 3-D Secure (or PayPal approval) page of a payment.
 */
class ThreeDSecureFragment : Fragment() {

    companion object {
        const val TAG = "ThreeDSecureFragment"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            webViewClient = PaymentController.PaymentWebClient()
            // The page comes from PaymentController.threeDPageData, which must be set before this
            // view is made; when it is null, the WebView stays empty.
            PaymentController.threeDPageData?.let { loadUrl(it.url) }
        }
}
