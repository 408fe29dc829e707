/*
 * Holds the current MainActivity, which registers from onStart and clears from onStop, and runs
 * every fragment transaction through its supportFragmentManager. With no activity registered, each
 * method returns early, null or false. Screens are tagged, so lookups and close act on the tag,
 * and booking screens carry their id under BOOKING_ID.
 */
package com.ralvirex.premiumapp3.services

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralvirex.premiumapp3.R
import com.ralvirex.premiumapp3.ui.activities.MainActivity
import com.ralvirex.premiumapp3.ui.fragments.PayAtEndFragment
import com.ralvirex.premiumapp3.ui.fragments.RateBookingFragment
import com.ralvirex.premiumapp3.ui.fragments.ThreeDSecureFragment
import com.ralvirex.premiumapp3.utils.Bootstrap

/**
 * Shows the app's screens and dialogs in the registered MainActivity.
 */
class PresentationController {

    enum class UseCase { StripeTakePayment, StripeTakePaymentPayAtEnd }

    private var activity: MainActivity? = null

    fun register(activity: MainActivity?) {
        this.activity = activity
    }

    fun findFragmentByTag(tag: String): Fragment? = activity?.supportFragmentManager?.findFragmentByTag(tag)

    /** Whether a screen with [tag] is shown, for [bookingId] when one is given. */
    fun isOnBackStack(tag: String, bookingId: Int? = null): Boolean {
        val fragment = findFragmentByTag(tag) ?: return false
        // With a bookingId, the shown fragment must carry that id: a pay-at-end screen for 7
        // checked with 9 gives false, and missing arguments give null, which never equals the id.
        return bookingId == null || fragment.arguments?.getInt(BOOKING_ID) == bookingId
    }

    fun showPayAtEndFragment(bookingId: Int) = show(PayAtEndFragment(), PayAtEndFragment.TAG, bookingId)

    fun showBookingCompleteRatingDialogs(bookingId: Int) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        // Shown as a dialog, so it is not added to the container or its back stack, and close(tag)
        // does not pop it.
        RateBookingFragment().apply { arguments = bookingArguments(bookingId) }.show(fragmentManager, RateBookingFragment.TAG)
    }

    fun showThreeDSecurePage() = show(ThreeDSecureFragment(), ThreeDSecureFragment.TAG, null)

    fun showStripeTakePayment(useCase: UseCase) {
        val activity = activity ?: return
        // presentPaymentSheet needs clientSecret already set on this scope's StripeController, or
        // its !! throws.
        Bootstrap.getScope(Bootstrap.STRIPE_SCOPE).get<StripeController>().presentPaymentSheet(activity, useCase)
    }

    fun close(tag: String) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        // Pops the entry named tag and every entry above it; closing pay-at-end therefore also
        // removes a 3-D Secure page opened after it. A name not on the stack pops nothing.
        fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun show(fragment: Fragment, tag: String, bookingId: Int?) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        // Without a bookingId the arguments stay null, as for the 3-D Secure page.
        fragment.arguments = bookingId?.let { bookingArguments(it) }
        // add keeps the screens below alive, and naming the back-stack entry by tag lets
        // close(tag) and the back button remove it.
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment, tag).addToBackStack(tag).commit()
    }

    private fun bookingArguments(bookingId: Int) = Bundle().apply { putInt(BOOKING_ID, bookingId) }

    companion object {
        const val BOOKING_ID = "booking_id"
    }
}
