/*
 * Helpers for the Robolectric tests: the app context, a looper-pumping wait, sign-in, going
 * offline and reading Snackbar text.
 */
package com.tortavio

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.tortavio.stub.StubBackend
import com.tortavio.util.FitcomPrefManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until condition holds, for at most 10 s. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        // Each pass advances the paused main looper by 20 ms, running posted work that has come
        // due, then sleeps 10 ms of real time so background threads can deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
    // Checks once more, so a timeout fails the test instead of returning quietly.
    assertTrue("condition not met in time", condition())
}

/** Stores the backend's user as the sign-in would. */
fun signIn(backend: StubBackend, json: String = backend.signedInUserJson()) =
    FitcomPrefManager.getInstance(context).setUserData(json)

@Suppress("DEPRECATION")
fun goOffline() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

/**
 * Gives null when no Snackbar text view is in the activity.
 */
fun snackText(activity: Activity): String? = activity
    .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
