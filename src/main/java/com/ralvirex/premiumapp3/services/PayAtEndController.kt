/*
 * Finds the pay-at-end fragment by tag through the injected PresentationController and takes the
 * booking id from that fragment's arguments.
 */
package com.ralvirex.premiumapp3.services

import com.ralvirex.premiumapp3.ui.fragments.PayAtEndFragment
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The pay-at-end screen's state.
 */
object PayAtEndController : KoinComponent {

    private val presentationController: PresentationController by inject()

    fun isActive() = presentationController.isOnBackStack(PayAtEndFragment.TAG)

    /** Closes the pay-at-end screen and refreshes its booking. */
    fun paymentComplete() {
        // Does nothing when the screen isn't shown; the id is read before close pops the fragment.
        val fragment = presentationController.findFragmentByTag(PayAtEndFragment.TAG) ?: return
        // requireArguments cannot fail here, because showPayAtEndFragment always gives this
        // fragment a booking-id bundle.
        BookingListController.sendCheckBookingStatus(fragment.requireArguments().getInt(PresentationController.BOOKING_ID))
        presentationController.close(PayAtEndFragment.TAG)
    }
}
