/*
 * Screen helpers shared by the activities: a connectivity check, snackbars, blocking touches while
 * a progress bar shows, round images, debounced clicks, a UTC timestamp, and a subscription log
 * post whose result is not awaited.
 */
package com.tortavio.util.extensions

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.tortavio.data.api.APIService
import com.tortavio.data.api.model.AddSubscriptionLogRequestModel
import com.tortavio.util.FitcomPrefManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun isInternetOn(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @Suppress("DEPRECATION")
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

/** A snackbar on an activity's content, a toast from any other context. */
fun showSnackBar(context: Context, message: String?) {
    // A plain context has no view to anchor a snackbar to, so a toast is shown and the function
    // returns.
    val view = (context as? Activity)?.findViewById<View>(android.R.id.content)
        ?: return Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    Snackbar.make(view, message.orEmpty(), Snackbar.LENGTH_LONG).show()
}

// Each call below has a form with the context as its first argument, for the screens.
fun Context.showThrowableSnack(throwable: Throwable) = showSnackBar(this, throwable.message)

/**
 * This function and the extension above both compile to a static showThrowableSnack(Context,
 * Throwable), so the JVM name keeps them apart. The same holds for the two pairs below.
 */
@JvmName("showThrowableSnackOf")
fun showThrowableSnack(context: Context, throwable: Throwable) = context.showThrowableSnack(throwable)

fun enableUITouch(activity: Activity) =
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

/** Shows the progress bar and blocks touches until enableUITouchWithProgress. */
fun Context.disableUITouchWithProgress(progressBar: ProgressBar) {
    // FLAG_NOT_TOUCHABLE stops the window from receiving any touch; a context that is not an
    // activity only gets the progress bar.
    progressBar.visibility = View.VISIBLE
    (this as? Activity)?.window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    )
}

@JvmName("disableUITouchWithProgressOf")
fun disableUITouchWithProgress(context: Context, progressBar: ProgressBar) =
    context.disableUITouchWithProgress(progressBar)

fun Context.enableUITouchWithProgress(progressBar: ProgressBar) {
    progressBar.visibility = View.GONE
    (this as? Activity)?.let { enableUITouch(it) }
}

@JvmName("enableUITouchWithProgressOf")
fun enableUITouchWithProgress(context: Context, progressBar: ProgressBar) =
    context.enableUITouchWithProgress(progressBar)

fun loadRoundImageFromURI(imageView: ImageView, uri: Uri) {
    Glide.with(imageView).load(uri).circleCrop().into(imageView)
}

/** Runs action on a click, ignoring clicks that follow the last one within debounceTime. */
fun View.clickWithDebounce(debounceTime: Long = 600L, action: () -> Unit) {
    // Starting at minus debounceTime lets the first click through. With 600 ms, clicks at 1000 and
    // 1400 run once, because the gap is timed from the last click that ran; a click at 1700 runs
    // again.
    var lastClickTime = -debounceTime
    setOnClickListener {
        if (SystemClock.elapsedRealtime() - lastClickTime >= debounceTime) {
            lastClickTime = SystemClock.elapsedRealtime()
            action()
        }
    }
}

/**
 * Locale.US keeps the digits ASCII whatever the device locale is, and the zone is fixed to UTC
 * rather than the device's own.
 */
fun Context.getCurrentUTC(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/** Posts a subscription log for the signed-in user; a failed post is dropped. */
fun addSubscriptionLog(
    context: Context,
    apiService: APIService?,
    addSubscriptionLogRequestModel: AddSubscriptionLogRequestModel,
    compositeDisposable: CompositeDisposable
) {
    // Without a stored user or a service there is nothing to post, so the call returns quietly.
    val userData = FitcomPrefManager.getInstance(context)?.userData ?: return
    apiService ?: return
    // The empty error handler matters: RxJava sends an error that has no handler to RxJavaPlugins,
    // which on Android ends the app. The disposable joins the composite, so clearing the composite
    // cancels the post.
    compositeDisposable.add(
        apiService.addSubscriptionLog("Basic ${userData.tokenId}", addSubscriptionLogRequestModel)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    )
}
