/*
 * Runs AccountSync against one stub Supabase server, which is started once for the class and
 * closed after the last test. Every test launches its own MainActivity and reaches AccountSync
 * through the activity's view model. It also opens the same preferences the app writes, so it can
 * read or overwrite the stored access token. Most tests sign in with Google first, then call one
 * account operation and block on its callback with await until the result arrives.
 */
package org.mibetec.mibetec

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.data.AccountState
import org.mibetec.mibetec.data.BillingStatus
import org.mibetec.mibetec.data.CheckoutSessionResult
import org.mibetec.mibetec.data.GradAiMessage
import org.mibetec.mibetec.data.GradAiReply
import org.mibetec.mibetec.data.LeaderboardEntry
import org.mibetec.mibetec.data.LeaderboardSort
import org.mibetec.mibetec.data.PortalSessionResult
import org.mibetec.mibetec.data.PremiumPlan
import org.mibetec.mibetec.data.UiLang
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSyncStubTest {
    companion object {
        private lateinit var stub: SupabaseStub

        @JvmStatic @BeforeClass
        fun startStub() {
            // The stub starts with apple disabled, and the second test expects an apple sign-in to
            // fail because of this.
            stub = SupabaseStub("--disable-provider", "apple")
        }

        @JvmStatic @AfterClass
        fun stopStub() = stub.close()
    }

    /**
     * These are instance fields, so JUnit builds them again for each test method. Each test gets a
     * new activity and view model, while the stub stays shared.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val vm = controller.get().vm
    private val account = vm.account
    /**
     * This uses the same name and mode MainActivity opens, so account_access_token here is the
     * token the app itself stored.
     */
    private val prefs = controller.get().getSharedPreferences("mibetec", Context.MODE_PRIVATE)

    private fun signInWithGoogle() = signIn(controller, "google", stub.url, "anon-key")

    /**
     * Asks the stub's user endpoint whether a token is accepted and returns the HTTP status. The
     * tests expect 200 while signed in and 401 after sign-out. The connection is closed once the
     * code is read.
     */
    private fun tokenStatus(token: String): Int {
        val c = URI("${stub.url}/auth/v1/user").toURL().openConnection() as HttpURLConnection
        c.setRequestProperty("apikey", "anon-key")
        c.setRequestProperty("Authorization", "Bearer $token")
        return c.responseCode.also { c.disconnect() }
    }

    @Test
    fun signInWithGoogleEndsSignedInAsTheStandInAccount() {
        val result = signInWithGoogle()
        assertEquals("ok", result.state.status)
        assertEquals("account_signed_in_ok", result.state.messageKey)
        assertTrue(result.state.isSignedIn)
        assertEquals("Google Tester", result.state.userDisplay)
        assertEquals(stub.url, result.state.customUrl)
        assertEquals(PremiumPlan.FREE, result.billing!!.plan)
    }

    @Test
    fun signInFailsOnADisabledProviderAnErrorRedirectMissingConfigAndEndsIdleOnCancel() {
        assertEquals("account_err_provider_apple", signIn(controller, "apple", stub.url, "anon-key").state.messageKey)
        // This redirect carries error=access_denied instead of a code. It must give
        // account_err_auth and leave the user signed out. An empty URL and key give
        // account_err_config.
        val denied = signIn(controller, "google", stub.url, "anon-key", browser = { "mibetec://auth-callback?error=access_denied" })
        assertEquals("account_err_auth", denied.state.messageKey)
        assertFalse(denied.state.isSignedIn)
        assertEquals("account_err_config", signIn(controller, "google", "", "").state.messageKey)
        val cancelled = await<AccountState> { account.cancelAuth(controller.get().platform, it) }
        assertEquals("idle", cancelled.status)
        assertNull(cancelled.messageKey)
    }

    @Test
    fun signOutEndsIdleAndTheServerRefusesTheOldToken() {
        signInWithGoogle()
        val token = prefs.getString("account_access_token", "")!!
        assertEquals(200, tokenStatus(token))
        val state = await<AccountState> { account.signOut(it) }
        assertEquals("idle", state.status)
        assertFalse(state.isSignedIn)
        assertEquals(401, tokenStatus(token))
    }

    @Test
    fun progressSyncMergesBothSidesAndRefreshesAStaleTokenOnce() {
        signInWithGoogle()
        // nanoTime makes the value unique per run because the stub outlives single tests. The
        // containsAll check below can then pass only through this test's own upload.
        val fromOtherDevice = "other-${System.nanoTime()}"
        // Acts as a second device. It posts one done item straight to the sync_progress RPC with
        // the same bearer token.
        val other = URI("${stub.url}/rest/v1/rpc/sync_progress").toURL().openConnection() as HttpURLConnection
        other.requestMethod = "POST"
        other.doOutput = true
        other.setRequestProperty("apikey", "anon-key")
        other.setRequestProperty("Authorization", "Bearer ${prefs.getString("account_access_token", "")}")
        other.outputStream.use { it.write("""{"client_done":["$fromOtherDevice"]}""".toByteArray()) }
        assertEquals(200, other.responseCode)

        // Waits past any syncing state. The merged set must hold both local items and the other
        // device's item, and messageCount must equal the merged set's size.
        val (state, merged) = await<Pair<AccountState, Set<String>?>>({ it.first.status != "syncing" }) { cb ->
            account.sync(setOf("local-a", "local-b"), interactive = true) { s, d -> cb(s to d) }
        }
        assertEquals("account_synced", state.messageKey)
        assertTrue(merged!!.containsAll(setOf("local-a", "local-b", fromOtherDevice)))
        assertEquals(merged.size, state.messageCount)

        // commit() writes synchronously, so the next sync reads the broken token. That sync must
        // still end ok and signed in, with a new token stored in place of "stale".
        prefs.edit().putString("account_access_token", "stale").commit()
        val (again, _) = await<Pair<AccountState, Set<String>?>> { cb ->
            account.sync(setOf("local-c"), interactive = false) { s, d -> cb(s to d) }
        }
        assertEquals("ok", again.status)
        assertTrue(again.isSignedIn)
        assertNotEquals("stale", prefs.getString("account_access_token", ""))

        // A premium sign-in with new local progress also syncs. Its done set holds local-a and
        // local-c from the earlier syncs, plus local-d and the other device's item.
        val premiumSignIn = signIn(controller, "google", stub.url, "anon-key", isPremium = true, localDone = setOf("local-d"))
        assertEquals("account_synced", premiumSignIn.state.messageKey)
        assertTrue(premiumSignIn.done!!.containsAll(setOf("local-a", "local-c", "local-d", fromOtherDevice)))
    }

    @Test
    fun billingIsFetchedAndKeptWhileCheckoutGivesAUrlAndThePortalIsRefused() {
        signInWithGoogle()
        // The fetched status goes through PremiumStore's save and load. A FREE plan must leave
        // isPremium false.
        val billing = await<BillingStatus?> { account.fetchBillingStatusIfSignedIn(it) }!!
        vm.premium.saveBillingStatus(billing)
        assertEquals(PremiumPlan.FREE, vm.premium.loadBillingStatus().plan)
        assertFalse(vm.premium.isPremium)

        val checkout = await<CheckoutSessionResult> { account.createCheckoutSession(PremiumPlan.YEARLY, UiLang.En, it) }
        // The yearly checkout URL starts under the stub's /checkout/yearly. The portal call on
        // this FREE account returns prem_err_no_portal instead of a URL.
        assertTrue(checkout.url!!.startsWith("${stub.url}/checkout/yearly"))
        assertEquals("prem_err_no_portal", await<PortalSessionResult> { account.createPortalSession(UiLang.Cs, it) }.error)
    }

    @Test
    fun schoolProfileSavedThenFetched() {
        signInWithGoogle()
        // The save takes no callback. The fetch that follows expects the padded " Sítě " back
        // trimmed to "Sítě".
        account.saveSchoolProfileIfSignedIn("it", setOf(" Sítě ", "Databáze"))
        val (type, subjects) = await<Pair<String?, Set<String>?>> { cb -> account.fetchSchoolProfileIfSignedIn { t, s -> cb(t to s) } }
        assertEquals("it", type)
        assertEquals(setOf("Sítě", "Databáze"), subjects)
    }

    @Test
    fun leaderboardUploadsListsAndMergesTheOwnRow() {
        signInWithGoogle()
        val (rows, ok) = await<Pair<List<LeaderboardEntry>?, Boolean>> { cb ->
            account.syncLeaderboard("Ann", 12, 3, 5, false) { r, o -> cb(r to o) }
        }
        assertTrue(ok)
        val me = rows!!.single { it.isCurrentUser }
        // Expected XP weighs the first count by 10 and the third by 15: 12 × 10 + 5 × 15 = 195.
        // The middle 3 adds nothing.
        assertEquals(12 * 10 + 5 * 15, me.xp)
        val local = LeaderboardEntry(me.id, "Ann", xp = 400, exercisesDone = 30, streak = 6, bestStreak = 6)
        // This merges a local row of 400 XP and streak 6. The test expects the user's row to keep
        // the local 400 over the server's 195, and the local streak.
        val merged = vm.leaderboard.mergeRemote(rows, local, LeaderboardSort.XP).single { it.isCurrentUser }
        assertEquals(400, merged.xp)
        assertEquals(6, merged.streak)
    }

    @Test
    fun gradAiNeedsAnAccountAndLimitsTheFreePlanToZero() {
        val question = listOf(GradAiMessage("1", isUser = true, text = "Co je OSI?"))
        // Without a session the question fails with gradai_err_auth. After sign-in the server
        // marks the free plan rate-limited, with a limit and remaining count of 0.
        assertEquals("gradai_err_auth", await<GradAiReply> { account.askGradAi(question, null, UiLang.Cs, false, it) }.error)
        signInWithGoogle()
        val reply = await<GradAiReply> { account.askGradAi(question, null, UiLang.Cs, false, it) }
        assertTrue(reply.rateLimited && reply.fromServer)
        assertEquals(0, reply.limit)
        assertEquals(0, reply.remaining)
    }
}
