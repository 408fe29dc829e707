/*
 * Runs token payments, token pre-auths and Google Pay end to end under Robolectric, against a
 * StandInServer whose Gateway plays the payment gateway. pay() configures CardTransactionManager,
 * registers the listener and starts the transaction. It then polls the main looper until either a
 * result arrives or a challenge screen is launched. If the screen is launched, it builds
 * ChallengeActivity from that intent, types the code the gateway texted, submits, and waits for
 * the single result. The tests then check the gateway's records of payments, texted codes, ACS
 * errors and each reference's status; every test instance gets its own server and gateway.
 */
package com.talrono.judokit.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.wallet.PaymentsClient
import com.talrono.judokit.android.model.Amount
import com.talrono.judokit.android.model.CardNetwork
import com.talrono.judokit.android.model.ChallengeRequestIndicator
import com.talrono.judokit.android.model.Currency
import com.talrono.judokit.android.model.GooglePayConfiguration
import com.talrono.judokit.android.model.JudoPaymentResult
import com.talrono.judokit.android.model.PaymentWidgetType
import com.talrono.judokit.android.model.Reference
import com.talrono.judokit.android.model.TokenAuthorization
import com.talrono.judokit.android.model.TransactionDetails
import com.talrono.judokit.android.service.CardTransactionManager
import com.talrono.judokit.android.service.CardTransactionManagerResultListener
import com.talrono.judokit.android.service.JudoGateway
import com.talrono.judokit.android.ui.challenge.ChallengeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Gateway
import standin.StandInServer

/** Token payments with their 3-D Secure 2 challenge, and Google Pay, against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class CardTransactionManagerTest {
    private val server = StandInServer()
    /**
     * Unknown tokens are declined as well, so "lost" and any unregistered token are refused before
     * any challenge is started.
     */
    private val gateway = Gateway(server).apply { tokens["card"] = true; tokens["lost"] = false }
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val results = mutableListOf<JudoPaymentResult>()
    private val listener = object : CardTransactionManagerResultListener {
        override fun onCardTransactionResult(result: JudoPaymentResult) { results += result }
    }

    init {
        JudoGateway.url = "${server.url}/gateway"
    }

    @After
    fun tearDown() {
        CardTransactionManager.getInstance(activity).unRegisterResultListener(listener)
        server.close()
    }

    /**
     * The payment reference "booking-7" becomes yourPaymentReference in the request, which is the
     * key that gateway.status looks up in the tests.
     */
    private fun judo(type: PaymentWidgetType) = Judo.Builder(type)
        .setChallengeRequestIndicator(ChallengeRequestIndicator.CHALLENGE_AS_MANDATE).setThreeDSTwoMaxTimeout(10)
        .setIsSandboxed(true).setJudoId("100200300")
        .setAmount(Amount.Builder().setAmount("12.50").setCurrency(Currency.valueOf("GBP")).build())
        .setEmailAddress("ann@example.com").setPhoneCountryCode("44").setMobileNumber("7700900123")
        .setReference(Reference("ann", "booking-7")).setAuthorization(TokenAuthorization("session"))

    /**
     * Idling the main looper runs callbacks posted to the main thread, and the 5 ms sleep lets
     * background work progress; after 30 seconds the loop fails with "timed out".
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Pays as PaymentController does; the cardholder answers the challenge screen with [answer] of the texted code. */
    private fun pay(preAuth: Boolean = false, token: String = "card", answer: (String) -> String = { it }): JudoPaymentResult {
        // Clearing first lets results.single() see only this call's outcome, since the same
        // listener collects results across calls within a test.
        results.clear()
        val details = TransactionDetails.Builder().setCardToken(token).setSecurityNumber("123").setCardHolderName("ANN")
            .setCardType(CardNetwork.withIdentifier(2)).setEmail("ann@example.com").build()
        CardTransactionManager.getInstance(activity).apply {
            configureWith(judo(if (preAuth) PaymentWidgetType.PRE_AUTH else PaymentWidgetType.CARD_PAYMENT).build())
            registerResultListener(listener)
            if (preAuth) preAuthWithToken(details, "test") else paymentWithToken(details, "test")
        }
        // A declined token answers without a challenge, so this waits for either a result or a
        // started activity; peek leaves the intent in place so the next line can take it.
        until { results.isNotEmpty() || shadowOf(activity).peekNextStartedActivity() != null }
        shadowOf(activity).nextStartedActivity?.let {
            val screen = Robolectric.buildActivity(ChallengeActivity::class.java, it).setup().get()
            // The last texted code belongs to this payment's challenge, and the default answer
            // passes it through unchanged.
            screen.requireViewById<EditText>(R.id.challengeEntry).setText(answer(gateway.texts.last()))
            screen.requireViewById<View>(R.id.challengeSubmit).performClick()
        }
        until { results.isNotEmpty() }
        // single() also fails if the manager reported more than one result for one payment.
        return results.single()
    }

    @Test
    fun paymentPassesTheChallenge() {
        val silent = object : CardTransactionManagerResultListener {
            override fun onCardTransactionResult(result: JudoPaymentResult) = throw AssertionError("unregistered")
        }
        // If unregistering failed, the listener would throw AssertionError when the payment result
        // is delivered.
        CardTransactionManager.getInstance(activity).run { registerResultListener(silent); unRegisterResultListener(silent) }
        assertTrue(pay() is JudoPaymentResult.Success)
        val payment = gateway.payments.single()
        // The directory server decrypted the device data with its private key, so finding the
        // request's sdkAppID inside it shows the encrypted data came from this payment.
        assertTrue(payment.deviceData.toString().contains(payment.request["sdkAppID"].asString))
        assertEquals("Success", gateway.status("booking-7"))
    }

    @Test
    fun preAuthPassesTheChallenge() {
        assertTrue(pay(preAuth = true) is JudoPaymentResult.Success)
        assertEquals("preauth", gateway.payments.single().type)
    }

    @Test
    fun wrongCodeDeclinedCardAndUnsupportedScreenGiveError() {
        // Seven characters can never equal the gateway's six-digit code, so the ACS sets the
        // status to N and completion declines the payment.
        assertTrue(pay { "000000x" } is JudoPaymentResult.Error)
        assertEquals("Declined", gateway.status("booking-7"))
        val texts = gateway.texts.size
        assertTrue(pay(token = "lost") is JudoPaymentResult.Error)
        // The lost token is refused before a challenge is made, so no new code is texted and the
        // count stays the same.
        assertEquals(texts, gateway.texts.size)
        // The test name says the challenge screen cannot show this UI type; the SDK's error
        // message reaches the ACS, which records it in acsErrors and marks the challenge N.
        gateway.acsUiType = "05"
        assertTrue(pay() is JudoPaymentResult.Error)
        assertEquals("203", gateway.acsErrors.single()["errorCode"].asString)
    }

    /**
     * Only create() runs on JudoActivity, and the test waits for the activity to finish on its own
     * before reading the result code it set.
     */
    private fun googlePay(): Int {
        val judo = judo(PaymentWidgetType.GOOGLE_PAY).setGooglePayConfiguration(GooglePayConfiguration.Builder().build()).build()
        val intent = Intent(activity, JudoActivity::class.java).putExtra("com.talrono.judokit.android.options", judo)
        val screen = Robolectric.buildActivity(JudoActivity::class.java, intent).create().get()
        until { screen.isFinishing }
        return shadowOf(screen).resultCode
    }

    @Test
    fun googlePayIsCancelledUnlessTheSheetHandsOutAToken() {
        // With no nextToken, the stub payment sheet returns null, which is treated as a user
        // cancel.
        assertEquals(PAYMENT_CANCELLED, googlePay())
        gateway.tokens["wallet"] = true
        // The stub hands out this token once; the gateway pays a known Google Pay token at once,
        // with no 3-D Secure challenge.
        PaymentsClient.nextToken = "wallet"
        assertEquals(PAYMENT_SUCCESS, googlePay())
        assertEquals("Success", gateway.status("booking-7"))
    }
}
