package com.ralvirex.premiumapp3.ui.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ralvirex.premiumapp3.R
import com.ralvirex.premiumapp3.feed.RateBooking
import com.ralvirex.premiumapp3.services.PresentationController

/**
 * Asks the user to rate a completed journey and sends the rating to the server.
 */
class RateBookingFragment : DialogFragment() {

    companion object {
        const val TAG = "RateBookingFragment"
    }

    /**
     * Builds the rating dialog. Send posts the rating, and cancel only dismisses.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bookingId = requireArguments().getInt(PresentationController.BOOKING_ID)
        val ratingBar = RatingBar(requireContext()).apply {
            // The id lets the framework save and restore the chosen stars when the dialog is
            // recreated.
            id = R.id.rateBookingRating
            numStars = 5
            // Whole stars only, so toInt below loses nothing: 4.0 sends 4. An untouched bar sends
            // 0.
            stepSize = 1f
        }
        // The dialog stretches its view to its width, so the bar sits in a frame at its own width: five stars
        val frame = FrameLayout(requireContext()).apply { addView(ratingBar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.rate_journey)
            .setView(frame)
            .setPositiveButton(R.string.rate_send) { _, _ -> RateBooking.perform(bookingId, ratingBar.rating.toInt()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
