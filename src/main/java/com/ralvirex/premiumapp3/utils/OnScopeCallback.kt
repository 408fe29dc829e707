package com.ralvirex.premiumapp3.utils

/**
 * A scoped component that registers its Koin scope callback only once.
 */
interface OnScopeCallback {
    /**
     * Set to true once the callback is registered, so it is never added twice.
     */
    var isCallbackRegistered: Boolean
}
