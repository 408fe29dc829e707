/*
 * Sets up Koin injection with one shared PresentationController, a new FirebaseMsgController on
 * each request, and a StripeController that lives as long as the STRIPE_SCOPE scope. start must
 * run before getScope or any injection.
 */
package com.ralvirex.premiumapp3.utils

import com.ralvirex.premiumapp3.receivers.FirebaseMsgController
import com.ralvirex.premiumapp3.services.PresentationController
import com.ralvirex.premiumapp3.services.StripeController
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Starts Koin with the app's module, once per process.
 */
object Bootstrap : KoinComponent {

    const val STRIPE_SCOPE = "STRIPE_SCOPE"

    private val appModule = module {
        single { PresentationController() }
        factory { FirebaseMsgController() }
        scope(named(STRIPE_SCOPE)) {
            scoped { StripeController() }
        }
    }

    fun start() {
        // The check makes repeat calls harmless, since startKoin fails when Koin is already
        // running.
        if (GlobalContext.getOrNull() == null) startKoin { modules(appModule) }
    }

    /**
     * The id serves as both the scope id and its qualifier, so only STRIPE_SCOPE matches a
     * declared scope. Calling it again with that id returns the same scope and the same
     * StripeController.
     */
    fun getScope(id: String): Scope = getKoin().getOrCreateScope(id, named(id))
}
