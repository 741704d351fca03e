/*
 * Bodies and result of the purchase check and of the subscription log, which Gson serializes under
 * their property names.
 */
package com.tortavio.data.api.model

data class ValidateInAppPurchaseRequestModel(
    val platform: String,
    val packageName: String,
    val productId: String,
    val purchaseToken: String
)

data class ValidateInAppPurchaseResponseModel(val isExpired: Boolean)

/**
 * logDatetimeUtc is plain text, such as the string getCurrentUTC writes.
 */
data class AddSubscriptionLogRequestModel(
    val appName: String,
    val logData: String,
    val platform: String,
    val androidId: String?,
    val logDatetimeUtc: String
)

/** The log's JSON text; its field names are those the backend reads. */
data class SubscriptionLogCustomJsonModel(
    val FUNCTION_NAME: String,
    val ACTION_DONE: String,
    val SUBSCRIPTION_INFO: String,
    val NEW_TRANSACTION: Boolean,
    val TIME: String
)
