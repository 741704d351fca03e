/*
 * Runs the validateInAppPurchase extension from a Robolectric-built EditProfileActivity against
 * StubBackend and records each isExpired callback in results. Before each test, setUp starts the
 * server, stores the signed-in user and sets userConsumed to true. Each test starts a check, then
 * uses waitUntil to pump the main looper until the callbacks and log posts arrive. It then asserts
 * on results, the prefs and the subscription logs the backend recorded.
 */
package com.tortavio

import com.google.gson.Gson
import com.tortavio.data.api.model.SubscriptionLogCustomJsonModel
import com.tortavio.stub.StubBackend
import com.tortavio.ui.activity.EditProfileActivity
import com.tortavio.ui.interfaces.OnValidateInAppPurchase
import com.tortavio.util.FitcomPrefManager
import com.tortavio.util.extensions.validateInAppPurchase
import io.reactivex.disposables.CompositeDisposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseCheckTest {
    private val backend = StubBackend()
    private val prefs get() = FitcomPrefManager.getInstance(context)
    /**
     * Holds the callbacks in arrival order, so two checks give [expired of the first, expired of
     * the second].
     */
    private val results = ArrayList<Boolean>()

    @Before fun setUp() {
        backend.start()
        signIn(backend)
        // Starting from true lets the first test see an expired token turn it to false and a paid
        // one turn it back.
        prefs.userConsumed = true
    }

    @After fun tearDown() = backend.stop()

    private fun check(purchaseToken: String) = Robolectric.buildActivity(EditProfileActivity::class.java)
        .setup().get().apply {
            validateInAppPurchase(purchaseToken, getAPIService(), CompositeDisposable(), findViewById(R.id.progressBar),
                object : OnValidateInAppPurchase {
                    override fun onValidate(isExpired: Boolean) {
                        results.add(isExpired)
                    }
                })
        }

    private fun loggedActions() = backend.subscriptionLogs.map {
        // Each log's logData is itself JSON; only its ACTION_DONE is kept for comparison.
        Gson().fromJson(it.logData, SubscriptionLogCustomJsonModel::class.java).ACTION_DONE
    }

    @Test fun unpaidTokenIsExpiredAndPaidOneIsNot() {
        check("token-1")
        // Waits for the callback and both log posts together; the sets below make the order of the
        // two logs irrelevant.
        waitUntil { results.size == 1 && backend.subscriptionLogs.size == 2 }
        assertEquals(false, prefs.userConsumed)
        assertEquals(setOf(R.string.checking_expiry_with_backend, R.string.checked_expiry_with_backend)
            .map { context.getString(it) }.toSet(), loggedActions().toSet())
        // Marked paid before the second check, so the stub answers isExpired false for it only.
        backend.paidTokens.add("token-2")
        check("token-2")
        waitUntil { results.size == 2 }
        assertEquals(listOf(true, false), results)
        assertEquals(true, prefs.userConsumed)
    }

    @Test fun falseStatusWritesTheFailureLogAndCallsNothingBack() {
        // An empty token makes the stub answer with status false instead of a validation result.
        check("")
        waitUntil { context.getString(R.string.verify_subscription_with_backend_failed) in loggedActions() }
        assertTrue(results.isEmpty())
    }

    @Test fun offlineShowsNetworkErrorAndSendsNothing() {
        // Called before the check, so the activity already sees no network when validation starts.
        goOffline()
        val activity = check("token-3")
        waitUntil { snackText(activity) == context.getString(R.string.network_error) }
        assertTrue(backend.subscriptionLogs.isEmpty() && results.isEmpty())
    }
}
