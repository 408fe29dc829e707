/*
 * Resolves a FirebaseMsgController from Koin on each invoke, using the component's own scope when
 * it is a KoinScopeComponent and the root scope otherwise, with the given qualifier and lazily
 * supplied parameters.
 */
package com.ralvirex.premiumapp3.receivers

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FirebaseMsgControllerProvider(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: (() -> ParametersHolder)?
) : Function0<FirebaseMsgController> {
	override fun invoke(): FirebaseMsgController =
		(if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope).get<FirebaseMsgController>(
			qualifier,
			parameters
		)
}
