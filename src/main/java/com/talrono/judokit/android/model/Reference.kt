package com.talrono.judokit.android.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The merchant's references of a payment: its customer and this payment (the gateway keeps status by it). */
@Parcelize
data class Reference(val consumerReference: String, val paymentReference: String) : Parcelable
