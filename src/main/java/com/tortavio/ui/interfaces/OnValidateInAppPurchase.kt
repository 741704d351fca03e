/*
 * Callback that takes a single isExpired flag.
 */
package com.tortavio.ui.interfaces

interface OnValidateInAppPurchase {
    fun onValidate(isExpired: Boolean)
}
