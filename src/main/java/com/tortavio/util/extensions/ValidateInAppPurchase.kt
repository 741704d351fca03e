/*
 * Asks the backend whether a Play purchase token for the monthly premium product has expired, and
 * records each stage of that check in subscription logs. The flow first checks the network, logs
 * the start, then sends the token on an IO thread and handles the reply on the main thread. On
 * success it logs completion, stores the result in the shared userConsumed preference and calls
 * the caller's callback. A false status or an error sends a failure log instead. Every log's
 * NEW_TRANSACTION field is read from that same userConsumed preference.
 */
package com.tortavio.util.extensions

import android.content.Context
import android.provider.Settings
import android.widget.ProgressBar

import com.google.gson.Gson
import com.tortavio.R
import com.tortavio.data.api.APIService
import com.tortavio.data.api.model.AddSubscriptionLogRequestModel
import com.tortavio.data.api.model.CommonResponseModel
import com.tortavio.data.api.model.SubscriptionLogCustomJsonModel
import com.tortavio.data.api.model.ValidateInAppPurchaseRequestModel
import com.tortavio.data.api.model.ValidateInAppPurchaseResponseModel
import com.tortavio.ui.interfaces.OnValidateInAppPurchase
import com.tortavio.util.FitcomPrefManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The caller owns compositeDisposable and must clear it when its screen goes away.
 */
fun Context.validateInAppPurchase(
    purchaseToken: String,
    apiService: APIService?,
    compositeDisposable: CompositeDisposable,
    progressBar: ProgressBar?,
    onValidateInAppPurchase: OnValidateInAppPurchase
) {
    if (!isInternetOn(this)) {
        // When offline, nothing is logged, no request is made and onValidate is not called.
        showSnackBar(this, getString(R.string.network_error))
    } else {

        // Log that the expiry check with the backend is starting
        FitcomPrefManager.getInstance(this)?.userConsumed?.let { userConsumed ->

            addSubscriptionLog(
                this, apiService, AddSubscriptionLogRequestModel(
                    appName = getString(R.string.app_name),
                    logData = Gson().toJson(SubscriptionLogCustomJsonModel(
                        FUNCTION_NAME = getString(R.string.verify_subscription_with_backend),
                        ACTION_DONE = getString(R.string.checking_expiry_with_backend),
                        SUBSCRIPTION_INFO = "",
                        NEW_TRANSACTION = !userConsumed,
                        TIME = getCurrentUTC())
                    ),
                    platform = getString(R.string.android),
                    androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
                    logDatetimeUtc = getCurrentUTC()
                ), compositeDisposable)
        }

        // If there is no service or no stored user data, no request is made and the progress bar
        // is never shown.
        apiService?.let { service ->
            FitcomPrefManager.getInstance(this)?.userData?.let { userData ->

                progressBar?.let { disableUITouchWithProgress(it) }

                // The stored tokenId is placed after the Basic scheme as it is.
                val auth = "Basic ${userData.tokenId}"

                // Adding the subscription to the caller's container means clearing it disposes the
                // request, after which neither handler below runs.
                compositeDisposable.add(
                    service.validateInAppPurchase(
                        auth,
                        validateInAppPurchaseRequestModel = ValidateInAppPurchaseRequestModel(
                            platform = getString(R.string.android),
                            packageName = packageName,
                            productId = getString(R.string.sku_premium_monthly),
                            purchaseToken = purchaseToken
                        )
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())

                        .subscribe(
                            { responseData: CommonResponseModel<ValidateInAppPurchaseResponseModel> ->

                                progressBar?.let { enableUITouchWithProgress(it) }

                                // The progress bar has already been released above, so both
                                // branches leave the UI usable.
                                if (responseData.status) {

                                    // If the status is true but the response body is null, nothing
                                    // more happens: no log, no preference change and no callback.
                                    responseData.response?.let { responseValidateInAppPurchaseResponseModel ->

                                        val isExpired: Boolean = responseValidateInAppPurchaseResponseModel.isExpired

                                        // This log is sent before the preference is overwritten
                                        // below, so NEW_TRANSACTION describes the state before
                                        // this check. For example, if userConsumed was false, the
                                        // log carries NEW_TRANSACTION true.
                                        FitcomPrefManager.getInstance(this)?.userConsumed?.let { userConsumed ->

                                            addSubscriptionLog(
                                                this, apiService, AddSubscriptionLogRequestModel(
                                                    appName = getString(R.string.app_name),
                                                    logData = Gson().toJson(SubscriptionLogCustomJsonModel(
                                                        FUNCTION_NAME = getString(R.string.verify_subscription_with_backend),
                                                        ACTION_DONE = getString(R.string.checked_expiry_with_backend),
                                                        SUBSCRIPTION_INFO = "",
                                                        NEW_TRANSACTION = !userConsumed,
                                                        TIME = getCurrentUTC())
                                                    ),
                                                    platform = getString(R.string.android),
                                                    androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
                                                    logDatetimeUtc = getCurrentUTC()
                                                ), compositeDisposable)
                                        }
                                        // For example, isExpired false stores userConsumed true,
                                        // so later logs report NEW_TRANSACTION false. isExpired
                                        // true stores false.
                                        FitcomPrefManager.getInstance(this)?.userConsumed = !isExpired

                                        // The callback runs after the preference is written, so
                                        // any code it calls that reads userConsumed sees the new
                                        // value.
                                        onValidateInAppPurchase.onValidate(isExpired = isExpired)
                                    }

                                } else {

                                    // A rejected status is only logged. Unlike the error path, it
                                    // shows no snackbar.
                                    subscriptionFailedLog(this, service, compositeDisposable)

                                }
                            },
                            {
                                // The error path logs first, then releases the progress bar, then
                                // tells the user.
                                subscriptionFailedLog(this, service, compositeDisposable)
                                progressBar?.let { bar -> enableUITouchWithProgress(bar) }

                                showThrowableSnack(it)
                            }
                        )
                )
            }

        }

    }
}

/**
 * Sends one failure log that uses the same function label as the other logs in this flow. It
 * requires a non-null service.
 */
fun subscriptionFailedLog(context: Context, apiService: APIService, compositeDisposable: CompositeDisposable) {
    // If the userConsumed preference is null, no failure log is sent at all.
    FitcomPrefManager.getInstance(context)?.userConsumed?.let { userConsumed ->

        addSubscriptionLog(
            context, apiService, AddSubscriptionLogRequestModel(
                appName = context.getString(R.string.app_name),
                logData = Gson().toJson(SubscriptionLogCustomJsonModel(
                    FUNCTION_NAME = context.getString(R.string.verify_subscription_with_backend),
                    ACTION_DONE = context.getString(R.string.verify_subscription_with_backend_failed),
                    SUBSCRIPTION_INFO = "",
                    NEW_TRANSACTION = !userConsumed,
                    TIME = context.getCurrentUTC())
                ),
                platform = context.getString(R.string.android),
                androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
                logDatetimeUtc = context.getCurrentUTC()
            ), compositeDisposable)
    }
}
