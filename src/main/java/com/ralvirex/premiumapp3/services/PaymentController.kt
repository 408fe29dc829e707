/*
 * Drives an in-app payment for a booking through to a final state, all held in one shared
 * singleton. Each start method clears earlier state and routes the purchase by provider: card and
 * Google Pay go through the Judo kit, PayPal through order requests, Stripe through a presented
 * screen, and 3-D Secure or approval pages through a WebView watched by PaymentWebClient. Each
 * route ends in polling CheckTransactionStatus for the booking until it is accepted or declined,
 * or until a 50-second deadline passes. Every change made through setState is published as
 * EVENT_PAYMENT_STATE, and the results of async requests arrive as bus events handled by the
 * handle overloads.
 */
package com.ralvirex.premiumapp3.services

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import com.ralvirex.premiumapp3.events.EVENT_GET_PAYPAL_TOKEN_ERROR
import com.ralvirex.premiumapp3.events.EVENT_GET_PAYPAL_TOKEN_SUCCESS
import com.ralvirex.premiumapp3.events.EVENT_INITIALISE
import com.ralvirex.premiumapp3.events.EVENT_LOG_OUT
import com.ralvirex.premiumapp3.events.EVENT_PAYMENT_STATE
import com.ralvirex.premiumapp3.events.EVENT_STRIPE_TAKE_PAYMENT
import com.ralvirex.premiumapp3.feed.AppConfirmOffer
import com.ralvirex.premiumapp3.feed.CheckTransactionStatus
import com.ralvirex.premiumapp3.feed.PayAtEnd
import com.ralvirex.premiumapp3.feed.paypal.CheckOrderStatus
import com.ralvirex.premiumapp3.feed.paypal.TakePayPalPayment
import com.ralvirex.premiumapp3.feeddata.AppConfirmOfferResult
import com.ralvirex.premiumapp3.feeddata.AppInitiatedPurchase
import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent
import com.ralvirex.premiumapp3.feeddata.PayAtEndResult
import com.ralvirex.premiumapp3.feeddata.ThreeDSecureResult.ThreeDSecurePage
import com.ralvirex.premiumapp3.feeddata.TransactionStatusResult.CreditCardTransactionStatus
import com.ralvirex.premiumapp3.feeddata.TransactionStatusResult.CreditCardTransactionStatus.ACCEPTED
import com.ralvirex.premiumapp3.feeddata.TransactionStatusResult.CreditCardTransactionStatus.DECLINED
import com.ralvirex.premiumapp3.services.data.PayPalPaymentData
import com.ralvirex.premiumapp3.services.wallets.TalroNoController
import com.ralvirex.premiumapp3.services.wallets.PayPalController
import com.ralvirex.premiumapp3.utils.Bootstrap
import com.ralvirex.premiumapp3.utils.Bus
import com.ralvirex.premiumapp3.utils.Tasks
import com.ralvirex.premiumapp3.utils.Timer
import com.talrono.judokit.android.Judo
import com.talrono.judokit.android.JudoActivity
import com.talrono.judokit.android.PAYMENT_CANCELLED
import com.talrono.judokit.android.PAYMENT_ERROR
import com.talrono.judokit.android.PAYMENT_SUCCESS
import com.talrono.judokit.android.model.Amount
import com.talrono.judokit.android.model.CardNetwork
import com.talrono.judokit.android.model.ChallengeRequestIndicator
import com.talrono.judokit.android.model.Currency
import com.talrono.judokit.android.model.GooglePayConfiguration
import com.talrono.judokit.android.model.JudoPaymentResult
import com.talrono.judokit.android.model.PaymentWidgetType
import com.talrono.judokit.android.model.TransactionDetails
import com.talrono.judokit.android.model.googlepay.GooglePayAddressFormat
import com.talrono.judokit.android.model.googlepay.GooglePayBillingAddressParameters
import com.talrono.judokit.android.model.googlepay.GooglePayEnvironment
import com.talrono.judokit.android.model.googlepay.GooglePayPriceStatus
import com.talrono.judokit.android.model.googlepay.GooglePayShippingAddressParameters
import com.talrono.judokit.android.model.isCardPaymentWidget
import com.talrono.judokit.android.service.CardTransactionManager
import com.talrono.judokit.android.service.CardTransactionManagerResultListener
import java.util.Calendar
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object PaymentController : CardTransactionManagerResultListener, KoinComponent {
    /**
     * Forwards WebView page events to PaymentController and runs a watchdog: each page start
     * restarts a timer which, unless cancelled, calls PaymentController.onReceivedError.
     */
    class PaymentWebClient : WebViewClient() {
        /**
         * Pending watchdog for the latest page start; null until the first page starts.
         */
        private var timeoutTimer: TimerTask? = null

        override fun onPageFinished(view: WebView, url: String) {
            CrashlyticsController.log("WebViewClient", "onPageFinished: $url")
            // The watchdog is cancelled only when the controller accepts the finished page. For
            // the 3-D Secure page itself or the confirming URL the controller returns false, so
            // the timer keeps running while that page waits for the user.
            if (PaymentController.onPageFinished(url))
                timeoutTimer?.cancel()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            CrashlyticsController.log("WebViewClient", "onPageStarted: $url")
            PaymentController.onPageStarted(url)
            startTimeout()
        }

        /**
         * Load errors are only logged; failure of the page flow is detected by the watchdog
         * instead.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            CrashlyticsController.log("WebViewClient", "onReceivedError $error")
        }

        fun startTimeout() {
            CrashlyticsController.log("WebViewClient", "startTimeout")
            // Cancelling first keeps a single watchdog, so the timeout is always measured from the
            // most recent page start.
            timeoutTimer?.cancel()
            timeoutTimer = Timer.schedule(TIMEOUT, false) { PaymentController.onReceivedError() }
        }

        companion object {
            /**
             * Uses the same millisecond units as the 5-second poll delay passed to Timer.schedule,
             * so this is 60 seconds.
             */
            private const val TIMEOUT = 60000L
        }
    }

    /**
     * Matched by substring in onPageFinished. A finished page whose URL contains it is treated
     * like the 3-D Secure page and does not stop the watchdog.
     */
    private const val CONFIRMING_BOOKING = "accesscontroler?action=auth"
    /**
     * Non-PayPal return and cancel markers, matched by substring in onPageStarted through
     * returnUrl and cancelUrl. Reaching either one ends the page flow and starts status polling,
     * so the server status decides the outcome, not which URL was hit.
     */
    private const val AUTHORIZED_BOOKING = "ViewBooking"
    private const val UNAUTHORIZED_BOOKING = "termurl"

    private val presentationController : PresentationController by inject()

    /**
     * Published on every setState call; clear resets to Idle without publishing. While the state
     * is Idle, the page callbacks ignore all events.
     */
    enum class PaymentState {
        TimeoutTransactionStatus,
        FailedTransaction,
        ThreeDSecurePage,
        PageLoadStarted,
        PageLoadFinished,
        CheckingTransactionStatus,
        CheckingPayPalTransactionStatus,
        AppInitiatedPurchaseInProgress,
        AppInitiatedPurchase,
        Idle
    }

    /**
     * Selects what an ACCEPTED status completes: PlaceBookingController for PAY_AT_START,
     * PayAtEndController for PAY_AT_END. It also picks the Stripe use case.
     */
    enum class PaymentMode {
        PAY_AT_END,
        PAY_AT_START
    }

    /**
     * Booking polled by CheckTransactionStatus; clear sets it back to -1.
     */
    private var currentPaymentBookingId = -1
    private var paymentState = PaymentState.Idle
    /**
     * Absolute deadline for status polling. It is set on the first poll after clear and kept
     * across retries.
     */
    var paymentTimeOut: Calendar? = null
    var threeDPageData: ThreeDSecurePage? = null
    /**
     * Not reset by clear; each start method sets it instead.
     */
    var paymentType = PaymentMode.PAY_AT_START

    private var judoDetails: TransactionDetails? = null
    /**
     * Held so that clear and onCardTransactionResult can unregister this listener.
     */
    private var judoCardTransactionManager: CardTransactionManager? = null
    var judoPurchase: Judo? = null
    /**
     * Set only by handleCardPayment and read with !! in takeJudoPayment, so handleCardPayment must
     * run before a card widget is paid.
     */
    private var judoPreAuth: Boolean? = null
    private var checkTransactionTimer: TimerTask? = null
    private var pageFinishedTimer: TimerTask? = null
    /**
     * Set once the page flow has ended (return or cancel URL, or watchdog), so later page events
     * cannot trigger a second status check or state change.
     */
    private var pageLoadCompleted = false
    /**
     * Switches the return and cancel URLs and decides what onPageStarted checks when the page flow
     * ends.
     */
    private var isPayPal = false
    /**
     * Kept from TakePayPalPayment so the order can be checked once the approval page returns.
     */
    private var payPalOrderId: String? = null
    private var payPalReferenceId: String? = null

    private val returnUrl: String
        get() = if (isPayPal) SettingsController.payPalReturnUrl else AUTHORIZED_BOOKING

    private val cancelUrl: String
        get() = if (isPayPal) SettingsController.payPalCancelUrl else UNAUTHORIZED_BOOKING

    /**
     * Registration happens when the object is first accessed, so bus events are handled only after
     * some code has touched PaymentController.
     */
    init {
        Bus.registerSubscriber(this)
    }

    /**
     * Polls by scheduling one CheckTransactionStatus request 5 seconds out; the response comes
     * back through handle(CheckTransactionStatus) into checkTransactionSuccess, which may call
     * this again. Example: a first call at t=0 sets the deadline to t+50s, and each unresolved
     * response schedules another request 5 seconds later until that deadline has passed.
     */
    private fun checkTransactionStatus() {
        setState(PaymentState.CheckingTransactionStatus)
        if (paymentTimeOut == null) {
            val timeout = Calendar.getInstance()
            timeout.add(Calendar.SECOND, 50)
            paymentTimeOut = timeout
        }
        checkTransactionTimer = Timer.schedule(TimeUnit.SECONDS.toMillis(5), false) {
            CheckTransactionStatus.perform(currentPaymentBookingId)
        }
    }

    private fun checkTransactionSuccess(bookingStatus: CreditCardTransactionStatus?) {
        // Calendar.after returns false when its argument is not a Calendar, so a null deadline
        // never counts as timed out.
        val isTimeout = Calendar.getInstance().after(paymentTimeOut)

        // Status is tested before the deadline, so an ACCEPTED or DECLINED answer wins even after
        // 50 seconds. Only an unresolved status (null, or any other value) reaches the timeout
        // test.
        if (bookingStatus == ACCEPTED) {
            if (paymentType == PaymentMode.PAY_AT_START)
                PlaceBookingController.bookingPlaced()
            else
                PayAtEndController.paymentComplete()
            clear()
        } else if (bookingStatus == DECLINED) {
            setState(PaymentState.FailedTransaction)
        } else if (isTimeout) {
            setState(PaymentState.TimeoutTransactionStatus)
        } else {
            // Unresolved and still within the deadline, so poll again.
            checkTransactionStatus()
        }
    }

    /**
     * Builds a token-based Judo payment or pre-auth from a stored card and keeps both the Judo
     * options and the card details. takeJudoPayment runs them once the AppInitiatedPurchase state
     * has been published.
     */
    private fun handleCardPayment(preAuth: Boolean, amount: Amount, purchase: AppInitiatedPurchase, cv2: String?) {
        judoPreAuth = preAuth

        val type = if (preAuth) PaymentWidgetType.PRE_AUTH else PaymentWidgetType.CARD_PAYMENT
        val phoneCountryCode = ProfileController.profile.countryId?.let{SettingsController.getDialCodeFromCountryID(it)}
        val phoneNumber = ProfileController.profile.telephone

        // The stored number is sent without its dial code, and the code with digits only. Example:
        // dial code "+44" and telephone "+441234" give mobile "1234" and country code "44". A
        // telephone lacking that prefix is left unchanged by removePrefix.
        val mobileNumberStripped = if (phoneCountryCode != null && phoneNumber != null) phoneNumber.removePrefix(phoneCountryCode) else null

        val builder = Judo.Builder(type)
            .setChallengeRequestIndicator(ChallengeRequestIndicator.CHALLENGE_AS_MANDATE)
            .setThreeDSTwoMaxTimeout(10)
            .setIsSandboxed(SettingsController.isPaymentSandbox)
            .setJudoId(SettingsController.judoId)
            .setAmount(amount)
            .setEmailAddress(ProfileController.profile.userName)
            .setPhoneCountryCode(phoneCountryCode?.filter { char -> char.isDigit() })
            .setMobileNumber(mobileNumberStripped)
            .setReference(TalroNoController.getReference(purchase.judoAuthorization))
            .setAuthorization(TalroNoController.getAuthorization(purchase.judoAuthorization))

        judoPurchase = builder.build()

        // cardType is required through !!, while a missing holder name is sent as "UNKNOWN".
        judoDetails = TransactionDetails.Builder()
            .setCardToken(purchase.token)
            .setSecurityNumber(cv2)
            .setCardHolderName(purchase.cardHolderName ?: "UNKNOWN")
            .setCardType(CardNetwork.withIdentifier(purchase.cardType!!))
            .setEmail(ProfileController.profile.userName)
            .setPhoneCountryCode(phoneCountryCode?.filter { char -> char.isDigit() })
            .setMobileNumber(mobileNumberStripped).build()

        setState(PaymentState.AppInitiatedPurchase)
    }

    /**
     * Builds Judo options for a Google Pay payment or pre-auth that requests no billing, shipping,
     * email or phone data. Unlike the card path it keeps no card details, so takeJudoPayment opens
     * JudoActivity for it.
     */
    private fun handleJudoGooglePay(type: PaymentWidgetType, amount: Amount, purchase: AppInitiatedPurchase) {
        val billingAddressParameters = GooglePayBillingAddressParameters(GooglePayAddressFormat.MIN, isPhoneNumberRequired = false)
        val shippingAddressParameters = GooglePayShippingAddressParameters(null, isPhoneNumberRequired = false)

        // A pre-auth total is marked ESTIMATED and a payment FINAL; the sandbox setting picks the
        // TEST or PRODUCTION environment.
        val googlePayConfiguration = GooglePayConfiguration.Builder()
            .setMerchantName(SettingsController.appTitle)
            .setTransactionCountryCode(SettingsController.getAgentCountryCode())
            .setEnvironment(if (SettingsController.isPaymentSandbox) GooglePayEnvironment.TEST else GooglePayEnvironment.PRODUCTION)
            .setIsEmailRequired(false)
            .setIsBillingAddressRequired(false)
            .setBillingAddressParameters(billingAddressParameters)
            .setIsShippingAddressRequired(false)
            .setShippingAddressParameters(shippingAddressParameters)
            .setTotalPriceStatus(if (type == PaymentWidgetType.PRE_AUTH_GOOGLE_PAY) GooglePayPriceStatus.ESTIMATED else GooglePayPriceStatus.FINAL)
            .build()

        val cardNetworks = arrayOf(
            CardNetwork.VISA,
            CardNetwork.MASTERCARD,
            CardNetwork.AMEX,
            CardNetwork.JCB,
            CardNetwork.DISCOVER
        )

        val phoneCountryCode = ProfileController.profile.countryId?.let{SettingsController.getDialCodeFromCountryID(it)}
        val phoneNumber = ProfileController.profile.telephone
        val mobileNumberStripped = if (phoneCountryCode != null && phoneNumber != null) phoneNumber.removePrefix(phoneCountryCode) else null

        val builder = Judo.Builder(type)
            .setIsSandboxed(SettingsController.isPaymentSandbox)
            .setJudoId(SettingsController.judoId)
            .setAmount(amount)
            .setEmailAddress(ProfileController.profile.userName)
            .setPhoneCountryCode(phoneCountryCode?.filter { char -> char.isDigit() })
            .setMobileNumber(mobileNumberStripped)
            .setGooglePayConfiguration(googlePayConfiguration)
            .setReference(TalroNoController.getReference(purchase.judoAuthorization))
            .setAuthorization(TalroNoController.getAuthorization(purchase.judoAuthorization))
            .setSupportedCardNetworks(cardNetworks)

        judoPurchase = builder.build()

        setState(PaymentState.AppInitiatedPurchase)
    }

    /**
     * Routes a successful PayAtEnd response by its content, in order: a 3-D Secure result shows
     * the page, an app-initiated purchase starts provider handling, and a success flag or SUCCESS
     * status completes at once. A successful response matching none of these changes nothing; an
     * unsuccessful one fails.
     */
    private fun handlePayAtEndResult(event: PayAtEnd) {
        if (event.isSuccess) {
            if (event.payload?.content?.threeDAuthResult != null) {
                threeDPageData = event.payload!!.content.threeDAuthResult!!.threeDPageData
                setState(PaymentState.ThreeDSecurePage)
            } else if (event.payload?.content?.appInitiatedPurchase != null) {
                handlePayment(event.payload!!.content.appInitiatedPurchase!!, event.cv2)
            } else if (event.payload?.content?.successPayment == true || event.payload?.content?.paymentStatus == PayAtEndResult.Type.SUCCESS) {
                PayAtEndController.paymentComplete()
                clear()
            }
        } else {
            setState(PaymentState.FailedTransaction)
        }
    }

    /**
     * A completed payment goes straight to the order check. A payer-action or approval link is
     * shown in the web page state, and the order id and reference are kept so onPageStarted can
     * check the order when the return or cancel URL loads.
     */
    private fun handlePayPalPayment(event: TakePayPalPayment) {
        if (event.isSuccess) {
            handlePayPalPaymentSuccessful(event.id, event.referenceId)
        } else if (event.isPayerActionRequired) {
            val link = event.payerActionLink!!.url
            threeDPageData = ThreeDSecurePage(link)
            payPalOrderId = event.id
            payPalReferenceId = event.referenceId
            setState(PaymentState.ThreeDSecurePage)
        } else if (event.isCreated) {
            val link = event.approveLink!!.url
            threeDPageData = ThreeDSecurePage(link)
            payPalOrderId = event.id
            payPalReferenceId = event.referenceId
            setState(PaymentState.ThreeDSecurePage)
        } else {
            setState(PaymentState.FailedTransaction)
        }
    }

    /**
     * The CheckOrderStatus response arrives at handle(CheckOrderStatus), which moves on to booking
     * status polling.
     */
    private fun handlePayPalPaymentSuccessful(orderId: String?, referenceId: String?) {
        setState(PaymentState.CheckingPayPalTransactionStatus)
        CheckOrderStatus.perform(orderId, referenceId)
    }

    /**
     * Dispatches by provider; any provider or method combination not handled below ends in
     * FailedTransaction.
     */
    private fun handlePayment(purchase: AppInitiatedPurchase, cv2: String?) {
        when (purchase.paymentProvider) {
            AppInitiatedPurchase.Provider.TalroNo -> {

                // Formats with two decimals and a dot separator whatever the device locale, so
                // 12.5 becomes "12.50". Currency.valueOf throws for a code not in the enum.
                val amount = Amount.Builder()
                    .setAmount(String.format(Locale.ENGLISH, "%.2f", purchase.amount))
                    .setCurrency(Currency.valueOf(purchase.currency!!))
                    .build()

                when {
                    purchase.paymentMethod == AppInitiatedPurchase.Method.GooglePay && purchase.paymentType == AppInitiatedPurchase.Type.PreAuth -> {
                        handleJudoGooglePay(PaymentWidgetType.PRE_AUTH_GOOGLE_PAY, amount, purchase)
                    }

                    purchase.paymentMethod == AppInitiatedPurchase.Method.GooglePay && purchase.paymentType == AppInitiatedPurchase.Type.Payment -> {
                        handleJudoGooglePay(PaymentWidgetType.GOOGLE_PAY, amount, purchase)
                    }

                    purchase.paymentMethod == AppInitiatedPurchase.Method.CreditCard && purchase.paymentType == AppInitiatedPurchase.Type.PreAuth -> {
                        handleCardPayment(true, amount, purchase, cv2)
                    }

                    purchase.paymentMethod == AppInitiatedPurchase.Method.CreditCard && purchase.paymentType == AppInitiatedPurchase.Type.Payment -> {
                        handleCardPayment(false, amount, purchase, cv2)
                    }

                    else -> {
                        setState(PaymentState.FailedTransaction)
                    }
                }
            }

            AppInitiatedPurchase.Provider.PayPal -> {
                // Set before the token check so that the token-error handler knows a PayPal
                // payment is pending.
                isPayPal = true
                // Without a token, the handler for EVENT_GET_PAYPAL_TOKEN_SUCCESS sends the same
                // payment data once the token request succeeds.
                if (PayPalController.hasAuthorizationToken()) {
                    TakePayPalPayment.perform(
                        PayPalPaymentData(purchase.token!!, purchase.currency!!, purchase.amount!!, purchase.paymentType == AppInitiatedPurchase.Type.PreAuth, purchase.reference!!)
                    )
                } else {
                    PayPalController.sendGetAuthorizationToken(purchase)
                }
            }

            AppInitiatedPurchase.Provider.Stripe -> {
                // A Stripe purchase needs a client secret; without one the payment fails at once.
                purchase.clientSecret?.let {
                    val useCase : PresentationController.UseCase =
                        if (paymentType == PaymentMode.PAY_AT_START) PresentationController.UseCase.StripeTakePayment else PresentationController.UseCase.StripeTakePaymentPayAtEnd

                    // StripeController comes from its own scope and is configured here, with
                    // clientSecret and isGooglePay, before showStripeTakePayment is called.
                    val scope = Bootstrap.getScope(Bootstrap.STRIPE_SCOPE)
                    val stripeController = scope.get<StripeController>()
                    // Register the scope callback only once per controller instance
                    if (!stripeController.isCallbackRegistered) {
                        // The flag is set before registering, so later purchases reuse the
                        // callback that is already registered.
                        stripeController.isCallbackRegistered = true
                        scope.registerCallback(stripeController)
                    }
                    stripeController.apply{
                        clientSecret = it
                        isGooglePay = purchase.paymentMethod == AppInitiatedPurchase.Method.GooglePay
                    }
                    presentationController.showStripeTakePayment(useCase)
                }?: setState(PaymentState.FailedTransaction)
            }
            else -> setState(PaymentState.FailedTransaction)
        }
    }

    /**
     * The Stripe result from EVENT_STRIPE_TAKE_PAYMENT either starts booking status polling or
     * fails the payment.
     */
    private fun handleStripePayment(success:Boolean) {
        if (success) {
            checkTransactionStatus()
        } else {
            setState(PaymentState.FailedTransaction)
        }
    }

    /**
     * Every published state change goes through here, and the stored value gates the page
     * callbacks.
     */
    private fun setState(state: PaymentState) {
        paymentState = state
        EVENT_PAYMENT_STATE(state)
    }

    /**
     * Resets every per-payment field and cancels both timers and the Judo listener. It does not
     * publish Idle and leaves paymentType unchanged. Each start method calls it, as do the log-out
     * and initialise events.
     */
    fun clear() {
        currentPaymentBookingId = -1
        checkTransactionTimer?.cancel()
        pageFinishedTimer?.cancel()
        paymentTimeOut = null
        isPayPal = false
        threeDPageData = null
        payPalOrderId = null
        payPalReferenceId = null
        pageLoadCompleted = false
        paymentState = PaymentState.Idle

        judoPurchase = null
        judoPreAuth = null
        judoDetails = null
        judoCardTransactionManager?.unRegisterResultListener(this)
        judoCardTransactionManager = null
    }

    /**
     * Returns whether the WebView client may cancel its watchdog. During an active page flow (not
     * Idle, not polling, not completed), the 3-D Secure URL or the confirming URL returns false.
     * Any other finished page schedules PageLoadFinished 1 second later, restarting that timer on
     * each finish, and returns true. Outside an active flow it returns true with no effect.
     */
    fun onPageFinished(url: String): Boolean {
        if (!pageLoadCompleted && paymentState != PaymentState.Idle && paymentState != PaymentState.CheckingTransactionStatus) {
            if (!isPayPal && (url == threeDPageData!!.url || url.contains(CONFIRMING_BOOKING))) {
                return false
            }
            pageFinishedTimer?.cancel()
            // A newer page start or finish cancels this timer, so PageLoadFinished is published
            // only if the page stays settled for 1 second.
            pageFinishedTimer = Timer.schedule(1000L, false) { setState(PaymentState.PageLoadFinished) }
        }

        return true
    }

    /**
     * Ends the page flow when a URL containing the return or cancel marker starts, then checks the
     * PayPal order or polls the booking status. Any other URL except the 3-D Secure page itself
     * cancels the pending PageLoadFinished and publishes PageLoadStarted.
     */
    fun onPageStarted(url: String) {
        if (!pageLoadCompleted && paymentState != PaymentState.Idle) {
            if (url.contains(returnUrl) || url.contains(cancelUrl)) {
                pageFinishedTimer?.cancel()
                pageLoadCompleted = true
                if (isPayPal)
                    handlePayPalPaymentSuccessful(payPalOrderId!!, payPalReferenceId!!)
                else
                    checkTransactionStatus()
            } else if (url != threeDPageData!!.url) {
                pageFinishedTimer?.cancel()
                setState(PaymentState.PageLoadStarted)
            }
        }
    }

    /**
     * Called by the PaymentWebClient watchdog to end the page flow. A flow that began loading
     * another page is treated as timed out, while one still on the 3-D Secure page fails. In any
     * other state the flow is only marked completed.
     */
    fun onReceivedError() {
        if (!pageLoadCompleted && paymentState != PaymentState.Idle) {
            pageFinishedTimer?.cancel()
            pageLoadCompleted = true
            if (paymentState == PaymentState.PageLoadStarted || paymentState == PaymentState.PageLoadFinished) {
                setState(PaymentState.TimeoutTransactionStatus)
            } else if (paymentState == PaymentState.ThreeDSecurePage) {
                setState(PaymentState.FailedTransaction)
            }
        }
    }

    /**
     * Republishes ThreeDSecurePage so the page can be shown again from the stored threeDPageData;
     * pageLoadCompleted is not reset here.
     */
    fun reloadThreeDSecurePage() {
        setState(PaymentState.ThreeDSecurePage)
    }

    /**
     * Any exception from missing payload data or from provider setup is recorded and turned into
     * FailedTransaction.
     */
    fun startInAppPurchase(confirm: AppConfirmOffer) {
        clear()
        try {
            paymentType = PaymentMode.PAY_AT_START
            currentPaymentBookingId = confirm.payload!!.content.bookingId
            handlePayment(confirm.payload!!.content.appInitiatedPurchase!!, confirm.cv2)
        } catch (e: Exception) {
            CrashlyticsController.recordException(e)
            setState(PaymentState.FailedTransaction)
        }
    }

    /**
     * Only sends the PayAtEnd request; its response arrives at handle(PayAtEnd).
     */
    fun startPayAtEnd(browserHeight: Int, browserWidth: Int, bookingId: Int, paymentMethod: GetPaymentMethodsContent, cv2: String?, tip: Double) {
        clear()
        paymentType = PaymentMode.PAY_AT_END
        currentPaymentBookingId = bookingId
        PayAtEnd.perform(bookingId, browserHeight, browserWidth, paymentMethod.paymentMethod!!, cv2, tip)
    }

    /**
     * Starts directly at the 3-D Secure page given by the confirm result.
     */
    fun startThreeDSecurePurchase(confirm: AppConfirmOfferResult) {
        clear()
        paymentType = PaymentMode.PAY_AT_START
        currentPaymentBookingId = confirm.content.bookingId
        threeDPageData = confirm.content.threeDSecureResult!!.threeDPageData
        setState(PaymentState.ThreeDSecurePage)
    }

    /**
     * Runs the prepared judoPurchase. Card widgets pay or pre-authorise with the stored token
     * through CardTransactionManager, which reports back to onCardTransactionResult. Other
     * widgets, such as Google Pay, open JudoActivity through resultLauncher, and onGooglePayResult
     * maps its result codes.
     */
    fun takeJudoPayment(activity: FragmentActivity, resultLauncher: ActivityResultLauncher<Intent>) {
        if (judoPurchase?.paymentWidgetType?.isCardPaymentWidget() == true) {
            try {
                judoCardTransactionManager = CardTransactionManager.getInstance(activity).apply {
                    configureWith(judoPurchase!!)
                    registerResultListener(this@PaymentController)
                    if (judoPreAuth!!)
                        preAuthWithToken(judoDetails!!, PaymentController::class.java.name)
                    else
                        paymentWithToken(judoDetails!!, PaymentController::class.java.name)
                }
            } catch (e: Exception) {
                CrashlyticsController.recordException(e)
                setState(PaymentState.FailedTransaction)
                // Returning here skips the in-progress state, so FailedTransaction stays the
                // published state.
                return
            }
        } else {
            val intent = Intent(activity, JudoActivity::class.java)
            intent.putExtra("com.talrono.judokit.android.options", judoPurchase)
            resultLauncher.launch(intent)
        }

        setState(PaymentState.AppInitiatedPurchaseInProgress)
    }

    /**
     * Unregisters first so the manager delivers only one result per payment. Success starts
     * booking status polling; an error or cancellation fails the payment.
     */
    override fun onCardTransactionResult(result: JudoPaymentResult) {
        judoCardTransactionManager?.unRegisterResultListener(this)
        ServiceController.postWhenRunning {
            when (result) {
                is JudoPaymentResult.Success -> checkTransactionStatus()
                is JudoPaymentResult.Error -> setState(PaymentState.FailedTransaction)
                is JudoPaymentResult.UserCancelled -> setState(PaymentState.FailedTransaction)
            }
        }
    }

    /**
     * Result codes other than the three handled below leave the state unchanged.
     */
    fun onGooglePayResult(activityResult: ActivityResult) {
        ServiceController.postWhenRunning {
            when (activityResult.resultCode) {
                PAYMENT_ERROR -> setState(PaymentState.FailedTransaction)
                PAYMENT_SUCCESS -> checkTransactionStatus()
                PAYMENT_CANCELLED -> setState(PaymentState.FailedTransaction)
            }
        }
    }

    @Subscribe
    fun handle(event: PayAtEnd) {
        handlePayAtEndResult(event)
    }

    @Subscribe
    fun handle(event: EVENT_GET_PAYPAL_TOKEN_SUCCESS) {
        // Only an AppInitiatedPurchase payload resends the payment; any other payload is ignored.
        if (event.data is AppInitiatedPurchase)
            with(event.data) {
                TakePayPalPayment.perform(PayPalPaymentData(this.token!!, this.currency!!, this.amount!!, this.paymentType == AppInitiatedPurchase.Type.PreAuth, this.reference!!))
            }
    }

    @Subscribe
    fun handle(event: EVENT_GET_PAYPAL_TOKEN_ERROR) {
        // Only a pending PayPal payment fails; another flow, or none, is left as it is.
        if (isPayPal) setState(PaymentState.FailedTransaction)
    }

    @Subscribe
    fun handle(event: TakePayPalPayment) {
        handlePayPalPayment(event)
    }

    /**
     * A SUCCESS response passes on the returned status. FAILED or TIMEOUT count as an unknown
     * status, so polling retries until the deadline. Other task states are ignored.
     */
    @Subscribe
    fun handle(event: CheckTransactionStatus) {
        when (event.state) {
            Tasks.State.SUCCESS -> checkTransactionSuccess(event.payload!!.content)
            Tasks.State.FAILED,
            Tasks.State.TIMEOUT -> checkTransactionSuccess(null)

            else -> {}
        }
    }

    /**
     * Whatever the order check returns, the outcome is decided by booking status polling.
     */
    @Subscribe
    fun handle(event: CheckOrderStatus) {
        checkTransactionStatus()
    }

    @Subscribe
    fun handle(event: EVENT_LOG_OUT) {
        clear()
    }

    @Subscribe
    fun handle(event: EVENT_INITIALISE) {
        clear()
    }

    @Subscribe
    fun handle(event: EVENT_STRIPE_TAKE_PAYMENT) {
        handleStripePayment(event.isSuccess)
    }
}
