/*
 * Robolectric tests of each payment path PaymentController runs, starting from purchase JSON
 * carried by a driver offer or a pay-at-end request. The controller posts EVENT_PAYMENT_STATE on
 * the Bus, and the test collects those states in order. Helpers act the user's part: the card
 * challenge screen, the payment web page with its redirects, the pay-at-end form and the payment
 * sheets. Results are checked against the gateway and bookings records, such as payments,
 * transaction status and PayPal orders. Before each test the user has a usable card token and two
 * stored methods, the first one declined. The main screen has also finished its first poll.
 */
package com.ralvirex.premiumapp3

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.ralvirex.premiumapp3.events.*
import com.ralvirex.premiumapp3.services.*
import com.ralvirex.premiumapp3.services.PaymentController.PaymentState
import com.ralvirex.premiumapp3.services.PaymentController.PaymentState.*
import com.ralvirex.premiumapp3.ui.activities.MainActivity
import com.ralvirex.premiumapp3.ui.fragments.*
import com.ralvirex.premiumapp3.utils.*
import com.stripe.android.paymentsheet.*
import com.talrono.judokit.android.JudoActivity
import com.talrono.judokit.android.ui.challenge.ChallengeActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each payment kind as PaymentController runs it, from the server's answer to what the user is shown. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest : AppTestBase() {
    /**
     * Cleared by offer and pay, so each assertion sees the states of one payment only.
     */
    private val states = mutableListOf<PaymentState>()
    private lateinit var main: MainActivity

    /**
     * The test itself is the subscriber and is registered in open.
     */
    @Subscribe
    fun on(event: EVENT_PAYMENT_STATE) { states += event.state }

    @Before
    fun open() {
        Bus.registerSubscriber(this)
        // Marks the "card" token, which every purchase(...) sends, as usable at the gateway.
        gateway.tokens["card"] = true
        // Method 1 is declined and method 2 is accepted. On the pay-at-end screen they are radio
        // buttons 0 and 1.
        bookings.user(USER).paymentMethods += listOf(json("""{"paymentMethod":1,"description":"Visa 1111","declined":true}"""), json("""{"paymentMethod":2,"description":"Visa 4242"}"""))
        event(1, 1, "Confirmed", 1)
        signIn()
        main = startMain()
        // The confirmed event has timestamp 1. Later events use their booking ids as timestamps,
        // so they are always newer than the cursor.
        await { PreferencesController.lastEventUpdate == 1L }
    }

    @After
    fun close() = Bus.unregisterSubscriber(this)

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Waits for the latest state only, so an earlier occurrence of it does not count.
     */
    private fun awaitState(state: PaymentState) = await { states.lastOrNull() == state }

    /** Waits for the transaction-status check, then lets its 5 s poll run. */
    private fun checks() = awaitState(CheckingTransactionStatus).also { idleFor(5) }

    /**
     * more is inserted inside the appInitiatedPurchase object, for example a clientSecret. The
     * reference "r$id" ties a gateway payment to its booking, as in purchase(10), which gives
     * "r10".
     */
    private fun purchase(id: Int, provider: String = "TalroNo", method: String = "CreditCard", type: String = "Payment", more: String = "") =
        """{"appInitiatedPurchase":{"paymentProvider":"$provider","paymentMethod":"$method","paymentType":"$type","amount":12.5,"currency":"GBP","token":"card","cardType":2,"reference":"r$id","judoAuthorization":{"consumerReference":"c","paymentReference":"r$id","token":"t"}$more}}"""

    /** Booking [id], paid as [payment] says, is being placed; its driver offer comes with the next events poll. */
    private fun offer(id: Int, payment: String) {
        states.clear()
        // The payment JSON is appended to the booking as its offerPayment field.
        booking(id, "Pending", ""","offerPayment":$payment""")
        event(id, 2, "DriverOffer", id.toLong())
        // The booking is being placed, so its offer goes through the placing flow.
        PlaceBookingController.start(id, "123")
        // One normal 30 s period, so the next poll fetches the offer.
        idleFor(30)
    }

    /** Booking [id] asks for payment at the end, as [payment] says; the pay-at-end screen opens with the user's methods. */
    private fun paymentRequired(id: Int, payment: String) {
        booking(id, "Completed", ""","payAtEnd":$payment""")
        event(id, 11, "PaymentRequired", id.toLong())
        idleFor(30)
        // Two radio buttons, one for each stored method, show the screen has loaded the user's
        // methods.
        await { payAtEndScreen()?.view?.requireViewById<RadioGroup>(R.id.payAtEndMethods)?.childCount == 2 }
    }

    private fun payAtEndScreen() = main.supportFragmentManager.findFragmentByTag(PayAtEndFragment.TAG)

    /** The user picks method [index], enters tip and CV2 and pays. */
    private fun pay(index: Int) {
        states.clear()
        val screen = payAtEndScreen()!!.requireView()
        screen.requireViewById<RadioGroup>(R.id.payAtEndMethods).getChildAt(index).performClick()
        screen.requireViewById<EditText>(R.id.payAtEndTip).setText("2")
        screen.requireViewById<EditText>(R.id.payAtEndCv2).setText("321")
        screen.requireViewById<View>(R.id.payAtEndPay).performClick()
    }

    /** The cardholder answers the payment kit's challenge with [code], by default the one texted to the phone. */
    private fun challenge(code: String? = null) {
        // The payment kit starts its challenge screen from main. Building it from that same intent
        // gives it the kit's extras.
        await { shadowOf(main).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(ChallengeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // By default the code is the last one the gateway texted.
        screen.requireViewById<EditText>(R.id.challengeEntry).setText(code ?: gateway.texts.last())
        screen.requireViewById<View>(R.id.challengeSubmit).performClick()
    }

    /** Plays the browser on the payment page: it loads, then the payer answers [result] (redirects followed, as loaded pages finish). */
    private fun browse(result: String, finish: Boolean = true) {
        awaitState(ThreeDSecurePage)
        val web = page()!!.requireView() as WebView
        val client = web.webViewClient as PaymentController.PaymentWebClient
        // Each URL first gets onPageStarted. When finish is true, redirects are then followed by
        // hand and onPageFinished is called on the last page, as a browser would.
        fun load(url: String) {
            client.onPageStarted(web, url, null)
            // With finish false no page ever finishes loading, which is used to drive the timeout
            // case.
            if (!finish) return
            // A real HTTP request with redirects turned off, so each Location hop reaches the web
            // client as a separate page load.
            val location = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
            if (location != null) load(location) else client.onPageFinished(web, url)
        }
        val page = shadowOf(web).lastLoadedUrl
        load(page)
        // The second load is the payer's answer to the page.
        load("$page?result=$result")
    }

    private fun page() = main.supportFragmentManager.findFragmentByTag(ThreeDSecureFragment.TAG)

    private fun banner() = main.requireViewById<TextView>(R.id.toastTitle).text.toString()

    @Test
    fun cardTokenPaymentAtStart() {
        offer(10, purchase(10))
        challenge()
        checks()
        await { !PlaceBookingController.isActive() }
        // A successful card payment at the start of a booking.
        assertEquals(listOf(AppInitiatedPurchase, AppInitiatedPurchaseInProgress, CheckingTransactionStatus), states)
        offer(11, purchase(11, type = "PreAuth"))
        // A wrong code makes the gateway decline the pre-authorisation.
        challenge("0")
        awaitState(FailedTransaction)
        offer(12, purchase(12, type = "PreAuth"))
        challenge()
        awaitState(CheckingTransactionStatus)
        // With the server closed the status check gets no answer. The timeout is set one second in
        // the past, so the next 5 s check gives up.
        server.close()
        PaymentController.paymentTimeOut = Calendar.getInstance().apply { add(Calendar.SECOND, -1) }
        idleFor(5)
        awaitState(TimeoutTransactionStatus)
        assertEquals("Payment not confirmed", banner())
        // The gateway saw three payments in order: a payment that succeeded, a declined
        // pre-authorisation and a successful one.
        assertEquals(listOf("Success", "Declined", "Success"), gateway.payments.map { it.status })
        assertEquals(listOf("payment", "preauth", "preauth"), gateway.payments.map { it.type })
    }

    @Test
    fun threeDSecurePageAtStart() {
        offer(20, """{"threeDSecure":true}""")
        browse("pass")
        checks()
        await { !PlaceBookingController.isActive() }
        assertEquals(listOf(ThreeDSecurePage, PageLoadStarted, CheckingTransactionStatus), states)
        // The payment page is removed once the payment is confirmed.
        assertNull(page())
        offer(21, """{"threeDSecure":true}""")
        browse("fail")
        checks()
        awaitState(FailedTransaction)
        offer(22, """{"threeDSecure":true}""")
        browse("pass", finish = false)
        // A page that never finishes loading ends in a timeout after 60 s.
        idleFor(60)
        assertEquals(listOf(ThreeDSecurePage, PageLoadStarted, TimeoutTransactionStatus), states)
    }

    @Test
    fun googlePayAtEndLeftUnpaidFails() {
        paymentRequired(30, purchase(30, method = "GooglePay"))
        pay(1)
        await { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val sheet = Robolectric.buildActivity(JudoActivity::class.java, started).create().get()
        // The payment sheet finishes as soon as it is created, so no payment is made. Its result
        // code is then handed back to main.
        assertTrue(sheet.isFinishing)
        shadowOf(main).receiveResult(started, shadowOf(sheet).resultCode, null)
        awaitState(FailedTransaction)
        assertEquals(listOf(AppInitiatedPurchase, AppInitiatedPurchaseInProgress, FailedTransaction), states)
        assertEquals("Payment failed", banner())
    }

    @Test
    fun payAtEndDeclinedThenThreeDSecureOrDirect() {
        paymentRequired(40, """{"threeDSecure":true}""")
        // Method 0 is the declined card.
        pay(0)
        awaitState(FailedTransaction)
        // Method 1 with threeDSecure goes through the payment page.
        pay(1)
        browse("pass")
        checks()
        await { payAtEndScreen() == null }
        // Without threeDSecure, method 1 is paid directly.
        paymentRequired(41, "{}")
        pay(1)
        await { payAtEndScreen() == null }
        assertEquals("ACCEPTED", bookings.transactionStatus[41])
    }

    @Test
    fun payPalFetchesTokenThenApprovesOrder() {
        // With no PayPal token available, the payment fails before any page is shown.
        bookings.payPalTokensAvailable = false
        offer(50, purchase(50, "PayPal"))
        awaitState(FailedTransaction)
        bookings.payPalTokensAvailable = true
        offer(51, purchase(51, "PayPal"))
        browse("pass")
        awaitState(CheckingPayPalTransactionStatus)
        checks()
        await { !PlaceBookingController.isActive() }
        // Exactly one PayPal order exists, and it is completed.
        assertEquals("COMPLETED", bookings.payPalOrders.values.single()["status"].asString)
    }

    @Test
    fun stripeSheetUnpaidOrNoSecretFails() {
        // The client secret reaches StripeController in the Stripe scope even though the sheet
        // fails, because no nextResult is set.
        offer(60, purchase(60, "Stripe", more = ""","clientSecret":"cs60""""))
        awaitState(FailedTransaction)
        assertEquals("cs60", Bootstrap.getScope(Bootstrap.STRIPE_SCOPE).get<StripeController>().clientSecret)
        // A Completed result is queued, but booking 61 has no client secret, so the payment fails
        // without using that result.
        PaymentSheet.nextResult = PaymentSheetResult.Completed
        offer(61, purchase(61, "Stripe"))
        awaitState(FailedTransaction)
        assertNotNull(PaymentSheet.nextResult)
        // nextResult is set on PaymentSheet and not on this test, so it is cleared here.
        PaymentSheet.nextResult = null
    }

    @Test
    fun logOutAndInitialiseClearARunningPayment() {
        // Each run is stopped during the status check: the first by creating EVENT_INITIALISE, the
        // second by tapping Log out.
        for ((id, stop) in listOf(70 to { EVENT_INITIALISE() }, 71 to { shadowOf(main).clickMenuItem(R.id.menuLogOut) })) {
            offer(id, """{"threeDSecure":true}""")
            browse("pass")
            awaitState(CheckingTransactionStatus)
            stop()
            idleFor(5)
            assertNull(PaymentController.threeDPageData)
        }
        // Neither run reached its 5 s status check on the server.
        assertFalse(server.requests.contains("/api/CheckTransactionStatus"))
    }
}
