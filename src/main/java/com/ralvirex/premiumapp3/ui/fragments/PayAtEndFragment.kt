/*
 * Shows the price of one booking and the user's payment methods as radio buttons. When Pay is
 * pressed, it hands the chosen method, CV2 and tip to PaymentController. The booking id from the
 * arguments is used both to look up the price and in the payment call. paymentMethods is filled in
 * the fetch's callback and read by the click handler, so a tap before the methods arrive finds
 * nothing and does nothing.
 */
package com.ralvirex.premiumapp3.ui.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralvirex.premiumapp3.R
import com.ralvirex.premiumapp3.feed.GetPaymentMethods
import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent
import com.ralvirex.premiumapp3.services.BookingListController
import com.ralvirex.premiumapp3.services.PaymentController
import com.ralvirex.premiumapp3.services.PresentationController
import com.ralvirex.premiumapp3.services.SettingsController

/**
 * The pay-at-end screen for a booking: the amount due, the user's payment methods, tip and CV2.
 */
class PayAtEndFragment : Fragment(R.layout.fragment_pay_at_end) {

    companion object {
        const val TAG = "PayAtEndFragment"
    }

    private var paymentMethods: List<GetPaymentMethodsContent> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bookingId = requireArguments().getInt(PresentationController.BOOKING_ID)
        val methods = view.requireViewById<RadioGroup>(R.id.payAtEndMethods)

        // Without a known booking or a price, the amount text stays as the layout set it.
        BookingListController.getBooking(bookingId)?.let { booking ->
            booking.price?.let {
                view.requireViewById<TextView>(R.id.payAtEndAmount).text =
                    getString(R.string.pay_at_end_amount, SettingsController.getCurrencyFormattedString(booking.currency, it))
            }
        }

        GetPaymentMethods.perform { result ->
            paymentMethods = result.orEmpty()
            paymentMethods.forEachIndexed { index, method ->
                methods.addView(RadioButton(view.context).apply {
                    // Each id is the list index plus one, which the Pay handler undoes: the third
                    // method gets id 3 and maps back to index 2.
                    id = index + 1
                    text = method.description
                    // The first method starts checked, so Pay works without a choice once methods
                    // have arrived.
                    isChecked = index == 0
                })
            }
        }

        view.requireViewById<Button>(R.id.payAtEndPay).setOnClickListener {
            // With no button checked, checkedRadioButtonId is -1 and the index is -2, so getOrNull
            // gives null and the tap is ignored.
            val method = paymentMethods.getOrNull(methods.checkedRadioButtonId - 1) ?: return@setOnClickListener
            // A blank CV2 is sent as null, and a tip that does not parse is sent as 0.0: "abc"
            // gives 0.0 and "2.5" gives 2.5.
            PaymentController.startPayAtEnd(
                view.height,
                view.width,
                bookingId,
                method,
                view.requireViewById<EditText>(R.id.payAtEndCv2).text.toString().ifBlank { null },
                view.requireViewById<EditText>(R.id.payAtEndTip).text.toString().toDoubleOrNull() ?: 0.0
            )
        }
    }
}
