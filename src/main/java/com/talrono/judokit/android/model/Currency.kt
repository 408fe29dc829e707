package com.talrono.judokit.android.model

/** ISO 4217 codes the gateway takes. */
enum class Currency { GBP, EUR, USD, AUD, CAD, CHF, NZD, ZAR }
