/*
 * Connects local study progress to a Supabase backend through one single-threaded daemon worker.
 * Every public method except initialState queues its work on that worker and reports through a
 * callback, so callbacks run on the worker thread, not the caller's. The session (access and
 * refresh tokens, user id, display name, PKCE verifier) lives only in Prefs, and each step
 * re-reads it instead of holding copies. Sign-in stores a verifier, then the platform's browser
 * completion feeds handleAuthCallback, which saves the session, fetches billing and may merge
 * progress. Authenticated calls go through request, and a 401 usually triggers one refreshSession
 * and a retry with the newly stored token.
 */
package org.mibetec.mibetec.data

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.mibetec.mibetec.platform.Platform
import org.mibetec.mibetec.platform.Prefs

/**
 * Supabase account sync on top of [ProgressStore]:
 *  - Social sign-in via Supabase OAuth (Google or Apple) with PKCE. The platform
 *    layer drives the browser and hands back the redirected callback URL.
 *  - Two-way progress sync via the sync_progress RPC, with a GET + upsert
 *    fallback on the user_progress table.
 *  - Token refresh on 401, retrying once.
 *
 * The Supabase URL and anon key come from overrides saved on the Account screen,
 * the SUPABASE_URL / SUPABASE_ANON_KEY environment variables, or the bundled
 * content. Without usable credentials operations fail soft and progress stays local.
 *
 * Networking is HttpURLConnection + org.json.
 */
class AccountSync(
    private val prefs: Prefs,
    private val content: Content,
) {
    /**
     * The single worker runs all network work and Prefs read-modify-write steps in order, so
     * queued tasks never interleave. Because it is a daemon thread, it does not keep the process
     * alive. A slow request delays every task queued after it.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "account-sync").apply { isDaemon = true }
    }

    /** Idle state built from the stored session, without any network work. */
    fun initialState(): AccountState = makeState("idle", null, null)

    /**
     * Sign in with a social provider via Supabase OAuth. The connection details
     * are applied up front on the sync worker; the browser hand-off is delegated
     * to [Platform.startOAuth], and the returned redirect is continued back on
     * the worker via [handleAuthCallback].
     */
    fun signInWithOAuth(
        provider: String,
        platform: Platform,
        doneTitle: String,
        doneBody: String,
        urlOverride: String?,
        keyOverride: String?,
        isPremium: Boolean,
        localDone: Set<String>,
        cb: (AccountState, Set<String>?, BillingStatus?) -> Unit,
    ) {
        // Any provider value other than "apple" is treated as Google, so an unknown value still
        // starts a Google sign-in.
        val slug = if (provider == "apple") "apple" else "google"
        io.execute {
            // Overrides are saved before resolvedConfig reads them, so values just entered take
            // effect for this attempt. A null override leaves the stored value untouched.
            saveOverrides(urlOverride, keyOverride)
            val (url, anonKey) = resolvedConfig()
            // With no URL or key there is nothing to contact, so the flow ends before the working
            // state is reported.
            if (url.isEmpty() || anonKey.isEmpty()) {
                return@execute cb(makeState("error", "account_err_config", null), null, null)
            }
            // The working state reaches the callback before the provider check. That check is a
            // network request that may wait on both 15-second timeouts.
            cb(makeState("working", "account_working", null), null, null)
            // isProviderEnabled returns false only when the server settings explicitly disable
            // this provider. Any failure to read the settings lets sign-in continue.
            if (!isProviderEnabled(url, anonKey, slug)) {
                val key = if (slug == "apple") "account_err_provider_apple" else "account_err_provider_google"
                return@execute cb(makeState("error", key, null), null, null)
            }

            // The verifier must outlive this task, because the redirect returns later through
            // handleAuthCallback, so it is written to Prefs. Only the challenge goes into the
            // authorize URL.
            val (verifier, challenge) = generatePkcePair()
            prefs.edit().putString(KEY_PKCE_VERIFIER, verifier).apply()

            // The first lambda turns the platform's redirect URI into the authorize URL. The
            // second receives the resulting callback URL, which may be null or blank when the
            // browser step produced nothing.
            platform.startOAuth(
                doneTitle,
                doneBody,
                { redirectUri ->
                    val encodedCallback = URLEncoder.encode(redirectUri, "UTF-8")
                    // The redirect URI and the challenge are URL-encoded because they travel as
                    // query parameters. The trailing if is the last term of the concatenation:
                    // Google gets prompt=select_account appended, and Apple gets nothing.
                    val encodedChallenge = URLEncoder.encode(challenge, "UTF-8")
                    "$url/auth/v1/authorize?provider=$slug" +
                        "&redirect_to=$encodedCallback" +
                        "&code_challenge=$encodedChallenge" +
                        "&code_challenge_method=s256" +
                        if (slug == "google") "&prompt=select_account" else ""
                },
                { callbackUrl ->
                    if (callbackUrl.isNullOrBlank()) {
                        // With no callback URL, the stored verifier is wiped so it can never be
                        // paired with a later code.
                        prefs.edit().putString(KEY_PKCE_VERIFIER, "").apply()
                        cb(makeState("error", "account_err_browser", null), null, null)
                    } else {
                        // handleAuthCallback queues itself on the worker, so the rest of sign-in
                        // runs there whichever thread the platform calls this completion on.
                        handleAuthCallback(callbackUrl, isPremium, localDone, cb)
                    }
                },
            )
        }
    }

    /** Cancels a pending browser sign-in and forgets the PKCE verifier. */
    fun cancelAuth(platform: Platform, cb: (AccountState) -> Unit) {
        // cancelOAuth runs immediately on the caller's thread. The verifier wipe and idle report
        // are queued behind any sign-in work already on the worker.
        platform.cancelOAuth()
        io.execute {
            prefs.edit().putString(KEY_PKCE_VERIFIER, "").apply()
            cb(makeState("idle", null, null))
        }
    }

    /** Continue a sign-in from the redirected callback URL delivered by the platform. */
    fun handleAuthCallback(
        callbackUrl: String,
        isPremium: Boolean,
        localDone: Set<String>,
        cb: (AccountState, Set<String>?, BillingStatus?) -> Unit,
    ) {
        io.execute {
            // Config is resolved again here because this method can also be called directly with a
            // callback URL, not only from signInWithOAuth.
            val (url, anonKey) = resolvedConfig()
            if (url.isEmpty() || anonKey.isEmpty()) {
                return@execute cb(makeState("error", "account_err_config", null), null, null)
            }
            // An error parameter in the callback aborts sign-in before the syncing state is shown,
            // and the verifier is cleared first.
            val params = extractAuthCallbackParams(callbackUrl)
            if (params.containsKey("error")) {
                prefs.edit().putString(KEY_PKCE_VERIFIER, "").apply()
                return@execute cb(makeState("error", "account_err_auth", null), null, null)
            }
            cb(makeState("syncing", "account_syncing", null), null, null)
            try {
                // Two callback shapes are accepted. An authorization code is checked first; tokens
                // handed over directly as access_token and refresh_token come second. If both are
                // present the code wins, and if neither is, the attempt fails as an auth error.
                val code = params["code"].orEmpty()
                val tokenInFragment = params["access_token"].orEmpty()
                when {
                    code.isNotEmpty() -> {
                        // The verifier is read and cleared before the exchange, so each stored
                        // verifier is used at most once even when the exchange fails. An empty
                        // verifier means no sign-in was started on this device.
                        val verifier = prefs.getString(KEY_PKCE_VERIFIER, "").orEmpty()
                        prefs.edit().putString(KEY_PKCE_VERIFIER, "").apply()
                        if (verifier.isEmpty()) throw SyncException.Auth
                        // On success exchangePkceCode has already written tokens, user id and
                        // display name to Prefs. A rejected code throws Auth, and other HTTP
                        // failures throw Network.
                        exchangePkceCode(url, anonKey, code, verifier, "Graduately")
                    }
                    tokenInFragment.isNotEmpty() -> {
                        prefs.edit().putString(KEY_PKCE_VERIFIER, "").apply()
                        acceptImplicitTokens(url, anonKey, tokenInFragment, params["refresh_token"].orEmpty(), "Graduately")
                    }
                    else -> {
                        prefs.edit().putString(KEY_PKCE_VERIFIER, "").apply()
                        throw SyncException.Auth
                    }
                }

                // Billing is fetched right after the session is stored because it decides whether
                // progress sync runs. A null result (no token, failure, unreadable body) counts as
                // not premium on the server side.
                val billing = fetchBillingStatus(url, anonKey)
                // Non-premium accounts skip the progress sync and leave local_done untouched.
                if (!isPremium && billing?.isPremium != true) {
                    // Billing is still passed on, so the caller can update premium state even
                    // though no progress was synced.
                    return@execute cb(makeState("ok", "account_signed_in_ok", null), null, billing)
                }
                // The merged set's size becomes the message count. In the fallback path, for
                // example, 12 local ids and 5 server ids sharing 3 give 14.
                val merged = syncWithRefresh(url, anonKey, localDone)
                cb(makeState("ok", "account_synced", merged.size), merged, billing)
            } catch (e: SyncException.Auth) {
                // Auth covers a missing verifier, a rejected code or verifier, unusable direct
                // tokens, and a callback with neither shape.
                cb(makeState("error", "account_err_auth", null), null, null)
            } catch (e: SyncException.Config) {
                // Config is raised by request when the resolved URL cannot be opened as an HTTP
                // connection.
                cb(makeState("error", "account_err_config", null), null, null)
            } catch (e: Exception) {
                // Everything else lands here, including Network and an Unauthorized raised during
                // progress sync. The session saved above stays in Prefs.
                cb(makeState("error", "account_err_network", null), null, null)
            }
        }
    }

    /** Fetch the server premium entitlement for an existing session. */
    fun fetchBillingStatusIfSignedIn(cb: (BillingStatus?) -> Unit) {
        io.execute {
            // Both an access token and a user id must be stored; otherwise null is reported
            // without any request.
            val accessToken = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            val userId = prefs.getString(KEY_USER_ID, "").orEmpty()
            val (url, anonKey) = resolvedConfig()
            if (accessToken.isEmpty() || userId.isEmpty() || url.isEmpty() || anonKey.isEmpty()) {
                return@execute cb(null)
            }
            // fetchBillingStatus does its own single refresh on 401. A null result here means no
            // session, a failure, or an unreadable answer.
            cb(fetchBillingStatus(url, anonKey))
        }
    }

    /**
     * Fetch this account's synced "my school" profile: returns the saved school
     * type key and custom subject names, or null/null when signed out, offline,
     * or no profile has been synced yet.
     */
    fun fetchSchoolProfileIfSignedIn(cb: (String?, Set<String>?) -> Unit) {
        io.execute {
            // token is a var because a 401 leads to one refresh, and the retry uses whatever token
            // refreshSession stored.
            var token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            val userId = prefs.getString(KEY_USER_ID, "").orEmpty()
            val (url, anonKey) = resolvedConfig()
            if (token.isEmpty() || userId.isEmpty() || url.isEmpty() || anonKey.isEmpty()) {
                return@execute cb(null, null)
            }
            val endpoint = "$url/rest/v1/rpc/get_school_profile"
            // Transport failures become null instead of throwing, so every failure below collapses
            // into (null, null).
            var result: HttpResult? = runCatching {
                request("POST", endpoint, anonKey, token, body = "{}")
            }.getOrNull()
            if (result?.code == 401) {
                // A failed refresh is ignored. The retry then goes out with whatever token is
                // stored, which is still the old one if the refresh failed.
                runCatching { refreshSession(url, anonKey) }
                token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
                if (token.isNotEmpty()) {
                    result = runCatching { request("POST", endpoint, anonKey, token, body = "{}") }.getOrNull()
                }
            }
            val res = result
            if (res == null || res.code !in 200..299) return@execute cb(null, null)
            // The RPC answer is read as an array and only its first row is used. A non-array body
            // or an empty array gives a null row.
            val row = runCatching { JSONArray(res.body) }.getOrNull()?.optJSONObject(0)
            val schoolType = optStr(row, "school_type")
            val customSubjects = linkedSetOf<String>()
            // Subject names are trimmed and blanks dropped, and the linked set keeps server order
            // while removing duplicates. For example, [" Math ", "Math", ""] becomes {Math}.
            row?.optJSONArray("custom_subjects")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val name = arr.optString(i).trim()
                    if (name.isNotEmpty()) customSubjects.add(name)
                }
            }
            // Subjects are reported only together with a school type. A row without school_type
            // gives (null, null) even if it lists subjects.
            cb(schoolType, if (schoolType != null) customSubjects else null)
        }
    }

    /**
     * Best-effort upload of this account's school profile. No-op when signed
     * out; request failures are ignored.
     */
    fun saveSchoolProfileIfSignedIn(schoolType: String, customSubjects: Set<String>) {
        io.execute {
            val token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            val userId = prefs.getString(KEY_USER_ID, "").orEmpty()
            val (url, anonKey) = resolvedConfig()
            if (token.isEmpty() || userId.isEmpty() || url.isEmpty() || anonKey.isEmpty()) return@execute
            // Subjects are sent sorted, so the same set always produces the same body whatever the
            // caller's iteration order.
            val body = JSONObject()
                .put("p_school_type", schoolType)
                .put("p_custom_subjects", JSONArray(customSubjects.sorted()))
                .toString()
            val endpoint = "$url/rest/v1/rpc/set_school_profile"
            // The whole exchange, including the refresh, sits inside runCatching. Any failure is
            // dropped silently and the caller gets no report.
            runCatching {
                val result = request("POST", endpoint, anonKey, token, body = body)
                if (result.code == 401) {
                    // Unlike the fetch above, a failed refresh here throws out of the block, so no
                    // retry is attempted.
                    refreshSession(url, anonKey)
                    val fresh = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
                    if (fresh.isNotEmpty()) request("POST", endpoint, anonKey, fresh, body = body)
                }
            }
        }
    }

    /**
     * Server entitlement via get_my_billing_status, falling back to the legacy
     * get_my_entitlement RPC when the newer one answers 404.
     */
    private fun fetchBillingStatus(url: String, anonKey: String): BillingStatus? {
        // This reads the stored token directly, so callers must already have saved a session.
        // Without one the result is null and no request is made.
        var token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
        if (token.isEmpty()) return null

        val primary = "$url/rest/v1/rpc/get_my_billing_status"
        var result: HttpResult? = runCatching {
            request("POST", primary, anonKey, token, body = "{}")
        }.getOrNull()

        // Only the primary RPC gets the refresh and retry. The 404 fallback below reuses whatever
        // token is current at that point.
        if (result?.code == 401) {
            runCatching { refreshSession(url, anonKey) }
            token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            if (token.isNotEmpty()) {
                result = runCatching {
                    request("POST", primary, anonKey, token, body = "{}")
                }.getOrNull()
            }
        }

        // A 404 from either the first call or the retried call triggers the fallback RPC.
        if (result?.code == 404) {
            val fallback = "$url/rest/v1/rpc/get_my_entitlement"
            result = runCatching {
                request("POST", fallback, anonKey, token, body = "{}")
            }.getOrNull()
        }

        // Any remaining failure (no result, a 401 after refresh, another non-2xx status) yields
        // null, which callers treat as no server information.
        val res = result ?: return null
        if (res.code !in 200..299) return null
        val arr = runCatching { JSONArray(res.body) }.getOrNull() ?: return null
        // An empty array is a valid answer meaning no entitlement row, so it gives a default
        // BillingStatus rather than null.
        val row = arr.optJSONObject(0) ?: return BillingStatus()

        val isPremium = row.optBoolean("is_premium", false)
        // For a premium row, a plan from PremiumPlan.fromId whose isPremium is false is replaced
        // by YEARLY. A non-premium row is always FREE, whatever plan it names.
        val plan = if (isPremium) PremiumPlan.fromId(optStr(row, "plan"))
            .takeIf { it.isPremium } ?: PremiumPlan.YEARLY else PremiumPlan.FREE
        return BillingStatus(
            plan = plan,
            isPremium = isPremium,
            premiumUntil = optStr(row, "premium_until"),
            trialUntil = optStr(row, "trial_until"),
            lifetime = row.optBoolean("lifetime", plan == PremiumPlan.LIFETIME),
            cancelAtPeriodEnd = row.optBoolean("cancel_at_period_end", false),
            trialUsed = row.optBoolean("trial_used", false),
            hasBillingPortal = row.optBoolean("has_billing_portal", false),
            stripeStatus = optStr(row, "stripe_status"),
        )
    }

    /** Start a Stripe Checkout session. The callback runs on the worker thread. */
    fun createCheckoutSession(
        plan: PremiumPlan,
        lang: UiLang,
        cb: (CheckoutSessionResult) -> Unit,
    ) {
        io.execute {
            val (url, anonKey) = resolvedConfig()
            // With no stored token there is no account to bill, so the auth error is reported
            // without any request.
            var token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            if (url.isEmpty() || anonKey.isEmpty() || token.isEmpty()) {
                return@execute cb(CheckoutSessionResult(error = "prem_err_auth"))
            }
            // Any language other than English is sent as "cs".
            val body = JSONObject()
                .put("plan", plan.id)
                .put("lang", if (lang == UiLang.En) "en" else "cs")
                .toString()
            val endpoint = "$url/functions/v1/stripe-checkout"
            try {
                // request throws Network on transport failures, and the outer catch reports that
                // as a network error.
                var result = request("POST", endpoint, anonKey, token, body = body)
                if (result.code == 401) {
                    // A failed refresh is ignored. The retry then uses whatever token is stored,
                    // and a second 401 is reported as an auth error below.
                    runCatching { refreshSession(url, anonKey) }
                    token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
                    if (token.isNotEmpty()) {
                        result = request("POST", endpoint, anonKey, token, body = body)
                    }
                }
                // The body is parsed before branching because its error key can identify the
                // not-configured case even when the status is an error.
                val json = runCatching { JSONObject(result.body) }.getOrNull()
                val errKey = optStr(json, "error")
                // Branch order matters: 401 first, then not configured (503 or the error key),
                // then any other failure or unparseable body, then already premium, and only then
                // the checkout URL.
                when {
                    result.code == 401 ->
                        cb(CheckoutSessionResult(error = "prem_err_auth"))
                    result.code == 503 || errKey == "billing_not_configured" ->
                        cb(CheckoutSessionResult(error = "prem_err_not_configured"))
                    result.code !in 200..299 || json == null ->
                        cb(CheckoutSessionResult(error = "prem_err_network"))
                    // Already premium wins over a URL. A 2xx body with already_premium true
                    // reports the existing plan and portal flag, even if it also carries a url.
                    json.optBoolean("already_premium", false) ->
                        cb(
                            CheckoutSessionResult(
                                alreadyPremium = true,
                                existingPlan = PremiumPlan.fromId(optStr(json, "plan")),
                                usePortal = json.optBoolean("use_portal", false),
                            ),
                        )
                    else -> {
                        // A 2xx body without a usable url is still reported as a network failure.
                        val checkoutUrl = optStr(json, "url")
                        if (checkoutUrl.isNullOrBlank()) {
                            cb(CheckoutSessionResult(error = "prem_err_network"))
                        } else {
                            cb(CheckoutSessionResult(url = checkoutUrl))
                        }
                    }
                }
            } catch (e: Exception) {
                cb(CheckoutSessionResult(error = "prem_err_network"))
            }
        }
    }

    /** Start a Stripe Billing Portal session and report its URL when available. */
    fun createPortalSession(lang: UiLang, cb: (PortalSessionResult) -> Unit) {
        io.execute {
            val (url, anonKey) = resolvedConfig()
            var token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            if (url.isEmpty() || anonKey.isEmpty() || token.isEmpty()) {
                return@execute cb(PortalSessionResult(error = "prem_err_auth"))
            }
            val body = JSONObject()
                .put("lang", if (lang == UiLang.En) "en" else "cs")
                .toString()
            val endpoint = "$url/functions/v1/stripe-portal"
            try {
                // The refresh-and-retry mirrors checkout: a failed refresh is ignored, and the
                // retry uses the stored token.
                var result = request("POST", endpoint, anonKey, token, body = body)
                if (result.code == 401) {
                    runCatching { refreshSession(url, anonKey) }
                    token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
                    if (token.isNotEmpty()) {
                        result = request("POST", endpoint, anonKey, token, body = body)
                    }
                }
                val json = runCatching { JSONObject(result.body) }.getOrNull()
                val errKey = optStr(json, "error")
                when {
                    result.code == 401 ->
                        cb(PortalSessionResult(error = "prem_err_auth"))
                    // 404 or no_billing_account is checked before 503, so an account with no
                    // billing record gets the no-portal message.
                    result.code == 404 || errKey == "no_billing_account" ->
                        cb(PortalSessionResult(error = "prem_err_no_portal"))
                    result.code == 503 || errKey == "billing_not_configured" ->
                        cb(PortalSessionResult(error = "prem_err_not_configured"))
                    else -> {
                        // Status and URL are checked together here, since non-2xx bodies were not
                        // ruled out above. For example, a 500 that carries a url still reports a
                        // network error.
                        val portalUrl = optStr(json, "url")
                        if (result.code !in 200..299 || portalUrl.isNullOrBlank()) {
                            cb(PortalSessionResult(error = "prem_err_network"))
                        } else {
                            cb(PortalSessionResult(url = portalUrl))
                        }
                    }
                }
            } catch (e: Exception) {
                cb(PortalSessionResult(error = "prem_err_network"))
            }
        }
    }

    /**
     * Server logout is best effort. Its failure, or missing config, never stops the local session
     * from being cleared, so sign-out always ends idle.
     */
    fun signOut(cb: (AccountState) -> Unit) {
        io.execute {
            val (url, anonKey) = resolvedConfig()
            val token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            if (url.isNotEmpty() && anonKey.isNotEmpty() && token.isNotEmpty()) {
                // Logout is sent with the bearer token and no body, and its response is ignored.
                runCatching { request("POST", "$url/auth/v1/logout", anonKey, token) }
            }
            clearSession()
            cb(makeState("idle", null, null))
        }
    }

    /**
     * Two-way sync with the stored session. When not interactive, only success
     * and a rejected session are reported; other failures stay silent.
     */
    fun sync(
        localDone: Set<String>,
        interactive: Boolean,
        cb: (AccountState, Set<String>?) -> Unit,
    ) {
        io.execute {
            val accessToken = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            val userId = prefs.getString(KEY_USER_ID, "").orEmpty()
            // Background syncs with no session return without calling cb at all, so callers must
            // not wait for a callback when interactive is false.
            if (accessToken.isEmpty() || userId.isEmpty()) {
                if (interactive) {
                    return@execute cb(makeState("error", "account_err_auth", null), null)
                } else return@execute
            }
            val (url, anonKey) = resolvedConfig()
            if (url.isEmpty() || anonKey.isEmpty()) {
                if (interactive) {
                    return@execute cb(makeState("error", "account_err_config", null), null)
                } else return@execute
            }
            // Only interactive syncs announce the syncing state; background syncs report only
            // success or a rejected session.
            if (interactive) cb(makeState("syncing", "account_syncing", null), null)
            try {
                val merged = syncWithRefresh(url, anonKey, localDone)
                cb(makeState("ok", "account_synced", merged.size), merged)
            } catch (e: SyncException.Unauthorized) {
                // Unauthorized here means the refresh was also rejected or no refresh token was
                // stored. The session is dropped and reported even for background syncs.
                clearSession()
                cb(makeState("error", "account_err_auth", null), null)
            } catch (e: Exception) {
                // Stay signed in on transient failures — offline-first.
                if (interactive) cb(makeState("error", "account_err_network", null), null)
            }
        }
    }

    /**
     * Upload this account's leaderboard row (when signed in) and fetch the
     * shared top list. Any failure is reported as (null, false).
     */
    fun syncLeaderboard(
        displayName: String,
        exercisesDone: Int,
        streak: Int,
        bestStreak: Int,
        isPremium: Boolean,
        cb: (List<LeaderboardEntry>?, Boolean) -> Unit,
    ) {
        io.execute {
            val (url, anonKey) = resolvedConfig()
            if (url.isEmpty() || anonKey.isEmpty()) {
                return@execute cb(null, false)
            }
            // token is a var so that a token refreshed during the upload step is reused for the
            // list request.
            var token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            val currentUserId = prefs.getString(KEY_USER_ID, "").orEmpty()
            try {
                // Signed-out users skip the upload but still fetch the list.
                if (token.isNotEmpty() && currentUserId.isNotEmpty()) {
                    // Values are normalised before upload. A blank name becomes "Student", names
                    // are cut to 32 characters, negatives become 0, and best streak is never below
                    // the current streak. For example, streak 7 with bestStreak 5 sends 7.
                    val body = JSONObject()
                        .put("p_display_name", displayName.trim().ifEmpty { "Student" }.take(32))
                        .put("p_exercises_done", exercisesDone.coerceAtLeast(0))
                        .put("p_streak", streak.coerceAtLeast(0))
                        .put("p_best_streak", bestStreak.coerceAtLeast(streak).coerceAtLeast(0))
                        .put("p_is_premium", isPremium)
                        .toString()
                    // Upload failures, including a failed refresh, are swallowed so the list can
                    // still be fetched and shown.
                    runCatching {
                        val upsert = request(
                            "POST",
                            "$url/rest/v1/rpc/upsert_leaderboard_score",
                            anonKey,
                            token,
                            body = body,
                        )
                        if (upsert.code == 401) {
                            // One transparent refresh-and-retry, mirroring the
                            // progress sync path.
                            refreshSession(url, anonKey)
                            token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
                            if (token.isNotEmpty()) {
                                request(
                                    "POST",
                                    "$url/rest/v1/rpc/upsert_leaderboard_score",
                                    anonKey,
                                    token,
                                    body = body,
                                )
                            }
                        }
                    }
                }

                val bodyList = JSONObject().put("p_limit", 50).toString()
                // The list request sits outside runCatching, so its transport failure reaches the
                // outer catch as (null, false). With no token, it carries only the apikey header.
                val response = request(
                    "POST",
                    "$url/rest/v1/rpc/get_leaderboard",
                    anonKey,
                    token.ifEmpty { null },
                    body = bodyList,
                )
                if (response.code !in 200..299) return@execute cb(null, false)
                val arr = runCatching { JSONArray(response.body) }.getOrNull()
                    ?: return@execute cb(null, false)
                // An empty list is reported the same way as a failure.
                if (arr.length() == 0) return@execute cb(null, false)

                val entries = ArrayList<LeaderboardEntry>(arr.length())
                for (i in 0 until arr.length()) {
                    // Rows that are not objects are skipped. A row without user_id gets an id
                    // built from its index, so the fourth row becomes "u_3".
                    val row = arr.optJSONObject(i) ?: continue
                    val userId = optStr(row, "user_id") ?: "u_$i"
                    val name = optStr(row, "display_name") ?: "Student"
                    val done = row.optInt("exercises_done", 0)
                    val streakValue = row.optInt("streak", 0)
                    // Best streak defaults to the row's streak. xp falls back to
                    // LeaderboardStore.xpFor of exercises done and that best streak when the
                    // server sends no xp.
                    val bestValue = row.optInt("best_streak", streakValue)
                    val xpValue = row.optInt("xp", LeaderboardStore.xpFor(done, bestValue))
                    val premium = row.optBoolean("is_premium", false)
                    entries.add(
                        LeaderboardEntry(
                            id = userId,
                            name = name,
                            xp = xpValue,
                            exercisesDone = done,
                            streak = streakValue,
                            bestStreak = bestValue,
                            isPremium = premium,
                            isCurrentUser = currentUserId.isNotEmpty() && userId == currentUserId,
                        ),
                    )
                }
                cb(entries, true)
            } catch (e: Exception) {
                cb(null, false)
            }
        }
    }

    /** Grad AI Edge Function round-trip. */
    fun askGradAi(
        messages: List<GradAiMessage>,
        context: GradAiContext?,
        lang: UiLang,
        isPremium: Boolean,
        cb: (GradAiReply) -> Unit,
    ) {
        io.execute {
            val (url, anonKey) = resolvedConfig()
            var token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
            if (url.isEmpty() || anonKey.isEmpty() || token.isEmpty()) {
                return@execute cb(
                    GradAiReply("", null, null, false, error = "gradai_err_auth"),
                )
            }
            val msgArr = JSONArray()
            // Only the last 12 messages are sent, oldest first; a 20-message chat sends messages 9
            // through 20.
            messages.takeLast(12).forEach { m ->
                msgArr.put(
                    JSONObject()
                        .put("role", if (m.isUser) "user" else "assistant")
                        .put("content", m.text),
                )
            }
            val payload = JSONObject()
                .put("messages", msgArr)
                .put("lang", if (lang == UiLang.En) "en" else "cs")
                .put("client_is_premium", isPremium)
            // Only non-null context fields are included. A context whose fields are all null still
            // adds an empty context object.
            context?.let { ctx ->
                val ctxObj = JSONObject()
                ctx.subjectLabel?.let { ctxObj.put("subject", it) }
                ctx.topic?.let { ctxObj.put("topic", it) }
                ctx.question?.let { ctxObj.put("question", it) }
                ctx.userAnswer?.let { ctxObj.put("userAnswer", it) }
                ctx.correctAnswer?.let { ctxObj.put("correctAnswer", it) }
                ctx.slideContext?.let { ctxObj.put("slideContext", it) }
                payload.put("context", ctxObj)
            }
            val body = payload.toString()
            val endpoint = "$url/functions/v1/grad-ai"
            try {
                var result = request("POST", endpoint, anonKey, token, body = body)
                if (result.code == 401) {
                    // Unlike the billing calls, a failed refresh here throws and is caught below
                    // as a network error, with no retry.
                    refreshSession(url, anonKey)
                    token = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
                    if (token.isNotEmpty()) {
                        result = request("POST", endpoint, anonKey, token, body = body)
                    }
                }
                when {
                    result.code == 401 ->
                        cb(GradAiReply("", null, null, false, error = "gradai_err_auth"))
                    (result.code == 403 || result.code == 429) -> {
                        // 403 and 429 are both reported as rate limited with zero remaining. The
                        // limit comes from the body, defaulting to 25 for premium and 0 otherwise,
                        // and is null when the body is not JSON.
                        val json = runCatching { JSONObject(result.body) }.getOrNull()
                        val limit = json?.optInt(
                            "limit",
                            if (isPremium) AccessPolicy.PREMIUM_DAILY_GRAD_AI else AccessPolicy.FREE_DAILY_GRAD_AI,
                        )
                        cb(
                            GradAiReply(
                                reply = "",
                                remaining = 0,
                                limit = limit,
                                fromServer = true,
                                rateLimited = true,
                            ),
                        )
                    }
                    // Any other non-2xx status is reported as a network error without reading the
                    // body.
                    result.code !in 200..299 ->
                        cb(GradAiReply("", null, null, false, error = "gradai_err_network"))
                    else -> {
                        val json = runCatching { JSONObject(result.body) }.getOrNull()
                        val replyText = optStr(json, "reply")
                        if (replyText.isNullOrBlank()) {
                            cb(GradAiReply("", null, null, false, error = "gradai_err_network"))
                        } else {
                            // remaining and limit are set only when the server sent those keys, so
                            // null means unknown rather than zero.
                            val remaining = json?.takeIf { it.has("remaining") }?.optInt("remaining")
                            val limit = json?.takeIf { it.has("limit") }?.optInt("limit")
                            cb(
                                GradAiReply(
                                    reply = replyText,
                                    remaining = remaining,
                                    limit = limit,
                                    fromServer = true,
                                ),
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                cb(GradAiReply("", null, null, false, error = "gradai_err_network"))
            }
        }
    }

    /** Read-only: is [provider] enabled in GoTrue? Defaults true when unknown. */
    private fun isProviderEnabled(url: String, anonKey: String, provider: String): Boolean {
        // Every unreadable outcome counts as enabled: a request failure, a non-2xx status, a body
        // without an external object, or a provider that is not listed. Sign-in is blocked only by
        // an explicit false.
        val response = runCatching {
            request("GET", "$url/auth/v1/settings", anonKey, null)
        }.getOrNull() ?: return true
        if (response.code !in 200..299) return true
        val external = runCatching { JSONObject(response.body).optJSONObject("external") }.getOrNull()
            ?: return true
        if (!external.has(provider)) return true
        return external.optBoolean(provider, true)
    }

    /**
     * The callback's code and the stored verifier are traded for a session without a bearer
     * header, and the result is saved through saveAuthSessionObject.
     */
    private fun exchangePkceCode(url: String, anonKey: String, code: String, verifier: String, fallbackName: String) {
        val body = JSONObject()
            .put("auth_code", code)
            .put("code_verifier", verifier)
            .toString()
        val response = request("POST", "$url/auth/v1/token?grant_type=pkce", anonKey, null, body = body)
        if (response.code in 200..299) {
            // A 2xx answer with a non-JSON body is treated as a network error, not an auth error.
            val json = runCatching { JSONObject(response.body) }.getOrNull()
                ?: throw SyncException.Network
            saveAuthSessionObject(json, fallbackName)
            return
        }
        // 400–422 means the code or verifier was rejected; anything else is a network error.
        if (response.code in 400..422) throw SyncException.Auth
        throw SyncException.Network
    }

    /**
     * Tokens from the callback are stored only after the user endpoint accepts the access token
     * and returns an id. A token the server rejects is never saved.
     */
    private fun acceptImplicitTokens(
        url: String,
        anonKey: String,
        accessToken: String,
        refreshToken: String,
        fallbackName: String,
    ) {
        val response = request("GET", "$url/auth/v1/user", anonKey, accessToken)
        if (response.code !in 200..299) throw SyncException.Auth
        val user = runCatching { JSONObject(response.body) }.getOrNull()
            ?: throw SyncException.Auth
        val userId = optStr(user, "id") ?: throw SyncException.Auth
        // An empty refresh token is stored as is. A later 401 then cannot be refreshed, and
        // refreshSession reports Unauthorized.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_DISPLAY, extractDisplayName(user, fallbackName))
            .apply()
    }

    /**
     * Tokens are read from the top level first, then from a nested session object. For example,
     * {"session":{"access_token":"a"}} still yields "a".
     */
    private fun saveAuthSessionObject(json: JSONObject, fallbackName: String) {
        val session = json.optJSONObject("session")
        val accessToken = optStr(json, "access_token") ?: optStr(session, "access_token").orEmpty()
        val refreshToken = optStr(json, "refresh_token") ?: optStr(session, "refresh_token").orEmpty()
        // The user object may sit at the top level, inside the session, or be the response itself.
        val user = json.optJSONObject("user") ?: session?.optJSONObject("user") ?: json
        val userId = optStr(user, "id").orEmpty()
        // A missing refresh token is tolerated. A missing access token or user id means the answer
        // is treated as rejected, and nothing is written.
        if (accessToken.isEmpty() || userId.isEmpty()) throw SyncException.Auth
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_DISPLAY, extractDisplayName(user, fallbackName))
            .apply()
    }

    /**
     * The first non-blank metadata name in the listed key order wins, then the email, then the
     * fallback. For example, metadata with a blank full_name and name "abc" yields "abc".
     */
    private fun extractDisplayName(user: JSONObject?, fallback: String): String {
        val meta = user?.optJSONObject("user_metadata")
        if (meta != null) {
            for (key in listOf("full_name", "name", "preferred_username", "user_name")) {
                val value = optStr(meta, key)?.trim()
                if (!value.isNullOrEmpty()) return value
            }
        }
        optStr(user, "email")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return fallback
    }

    /** Merge-sync, transparently refreshing the token on 401 and retrying once. */
    private fun syncWithRefresh(url: String, anonKey: String, localDone: Set<String>): Set<String> =
        try {
            // The first attempt uses the stored token as is; only an Unauthorized from it triggers
            // a refresh.
            syncOnce(url, anonKey, localDone)
        } catch (e: SyncException.Unauthorized) {
            refreshSession(url, anonKey) // throws Unauthorized if the refresh is also rejected
            // The retry reads the new token from Prefs. A second 401 is not caught here and
            // propagates as Unauthorized, and a Network error from the refresh propagates
            // unchanged.
            syncOnce(url, anonKey, localDone)
        }

    /**
     * The result is the set the caller should adopt: exactly the RPC's list, or the union written
     * in the fallback path.
     */
    private fun syncOnce(url: String, anonKey: String, localDone: Set<String>): Set<String> {
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
        val userId = prefs.getString(KEY_USER_ID, "").orEmpty()
        // A missing session is raised as Unauthorized so that syncWithRefresh tries a refresh
        // before giving up.
        if (accessToken.isEmpty() || userId.isEmpty()) throw SyncException.Unauthorized

        // 1) Single round trip via the sync_progress RPC.
        val body = JSONObject()
            .put("client_done", JSONArray(localDone.sorted()))
            .toString()
        // The local set is sent sorted, so the request body is deterministic.
        val rpc = request("POST", "$url/rest/v1/rpc/sync_progress", anonKey, accessToken, body = body)
        if (rpc.code == 401) throw SyncException.Unauthorized
        if (rpc.code in 200..299) {
            // An unparseable 2xx body returns the local set unchanged instead of failing.
            // Otherwise the result is exactly the server's list.
            val arr = runCatching { JSONArray(rpc.body) }.getOrNull() ?: return localDone
            val done = HashSet<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                // Blank entries and the text "null" are skipped.
                if (s.isNotEmpty() && s != "null") done.add(s)
            }
            return done
        }
        // Only a missing RPC (404) falls back below; any other failure is a
        // network error and skips the upsert.
        if (rpc.code != 404) throw SyncException.Network

        // 2) Fallback: read user_progress, merge with the local set and upsert it.
        val get = request(
            "GET",
            "$url/rest/v1/user_progress?user_id=eq.${URLEncoder.encode(userId, "UTF-8")}&select=done",
            anonKey,
            accessToken,
        )
        // Each fallback request maps 401 to Unauthorized so that syncWithRefresh can refresh and
        // run the whole sync again.
        if (get.code == 401) throw SyncException.Unauthorized
        if (get.code !in 200..299) throw SyncException.Network

        // Only the first row's done array is read. With no row yet, the merge is just the local
        // set.
        val serverDone = HashSet<String>()
        runCatching { JSONArray(get.body) }.getOrNull()
            ?.optJSONObject(0)
            ?.optJSONArray("done")
            ?.let { doneArr ->
                for (i in 0 until doneArr.length()) {
                    val s = doneArr.optString(i).trim()
                    if (s.isNotEmpty() && s != "null") serverDone.add(s)
                }
            }
        // The result is the union of both sides. For example, local {a,b} and server {b,c} give
        // {a,b,c}, so this path never removes an id.
        val merged = (localDone + serverDone).toSet()

        val upsertBody = JSONObject()
            .put("user_id", userId)
            .put("done", JSONArray(merged.sorted()))
            .toString()
        // on_conflict=user_id with merge-duplicates makes this POST update the user's existing row
        // instead of failing on the duplicate key. return=minimal asks for no response body.
        val upsert = request(
            "POST",
            "$url/rest/v1/user_progress?on_conflict=user_id",
            anonKey,
            accessToken,
            extraHeaders = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"),
            body = upsertBody,
        )
        if (upsert.code == 401) throw SyncException.Unauthorized
        if (upsert.code !in 200..299) throw SyncException.Network
        return merged
    }

    /** Refresh access_token with refresh_token. 400–403 → session gone; other failures → network error. */
    private fun refreshSession(url: String, anonKey: String) {
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, "").orEmpty()
        // Without a refresh token the session cannot be renewed, and callers treat this like a
        // rejected session.
        if (refreshToken.isEmpty()) throw SyncException.Unauthorized
        val body = JSONObject().put("refresh_token", refreshToken).toString()
        val response = request(
            "POST",
            "$url/auth/v1/token?grant_type=refresh_token",
            anonKey,
            null,
            body = body,
        )
        // 400–403 means the refresh token itself was refused. Any other non-2xx status, or a body
        // without an access token, is treated as a transport problem.
        if (response.code in 400..403) throw SyncException.Unauthorized
        if (response.code !in 200..299) throw SyncException.Network
        val json = runCatching { JSONObject(response.body) }.getOrNull()
            ?: throw SyncException.Network
        val newAccess = optStr(json, "access_token") ?: throw SyncException.Network
        // The first apply is Kotlin's scope function, adding optional writes to the same editor;
        // the trailing apply() writes them all. A refresh token or user id missing from the
        // response keeps the stored value.
        prefs.edit().putString(KEY_ACCESS_TOKEN, newAccess).apply {
            optStr(json, "refresh_token")?.let { putString(KEY_REFRESH_TOKEN, it) }
            optStr(json.optJSONObject("user"), "id")?.let { putString(KEY_USER_ID, it) }
        }.apply()
    }

    /**
     * Session keys are blanked rather than removed, since every reader treats an empty string as
     * absent. The PKCE verifier and the connection overrides are left as they are.
     */
    private fun clearSession() {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, "")
            .putString(KEY_REFRESH_TOKEN, "")
            .putString(KEY_USER_ID, "")
            .putString(KEY_USER_DISPLAY, "")
            .apply()
    }

    // ---- Credentials: saved overrides first, then environment, then bundled content. ----

    private fun env(name: String): String = runCatching { System.getenv(name)?.trim().orEmpty() }
        .getOrDefault("")

    /**
     * Only the environment and bundled content count here, each needing both URL and key. Saved
     * overrides are ignored, so saveOverrides can use this to decide whether a blank override may
     * be stored.
     */
    private fun hasBuiltInConfig(): Boolean =
        (env("SUPABASE_URL").isNotEmpty() && env("SUPABASE_ANON_KEY").isNotEmpty()) ||
            (content.supabaseUrl.isNotEmpty() && content.supabaseAnonKey.isNotEmpty())

    /**
     * Each value falls through on its own. For example, a saved URL with a blank saved key is
     * paired with the environment or bundled key.
     */
    private fun resolvedConfig(): Pair<String, String> {
        val url = cleanUrl(prefs.getString(KEY_CUSTOM_URL, "").orEmpty())
            .ifEmpty { cleanUrl(env("SUPABASE_URL")) }
            .ifEmpty { cleanUrl(content.supabaseUrl) }
        val anonKey = prefs.getString(KEY_CUSTOM_ANON_KEY, "").orEmpty().trim()
            .ifEmpty { env("SUPABASE_ANON_KEY") }
            .ifEmpty { content.supabaseAnonKey.trim() }
        return url to anonKey
    }

    /**
     * A blank override is stored only when no built-in config exists. With built-in config, a
     * blank entry is ignored and any earlier override stays in effect.
     */
    private fun saveOverrides(urlOverride: String?, keyOverride: String?) {
        val edit = prefs.edit()
        var changed = false
        if (urlOverride != null) {
            cleanUrl(urlOverride).also {
                if (it.isNotEmpty() || !hasBuiltInConfig()) {
                    edit.putString(KEY_CUSTOM_URL, it)
                    changed = true
                }
            }
        }
        if (keyOverride != null) {
            keyOverride.trim().also {
                if (it.isNotEmpty() || !hasBuiltInConfig()) {
                    edit.putString(KEY_CUSTOM_ANON_KEY, it)
                    changed = true
                }
            }
        }
        if (changed) edit.apply()
    }

    private fun cleanUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        return if (trimmed.contains("://")) trimmed else "https://$trimmed"
    }

    /**
     * Every state is built from Prefs at call time, so it reflects any session just written or
     * cleared. The URL and key shown prefer a stored override even when it is blank, and fall back
     * to resolved values only when nothing was ever stored.
     */
    private fun makeState(status: String, messageKey: String?, messageCount: Int?): AccountState {
        val (url, anonKey) = resolvedConfig()
        return AccountState(
            status = status,
            userDisplay = prefs.getString(KEY_USER_DISPLAY, "").orEmpty(),
            isSignedIn = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty().isNotEmpty() &&
                prefs.getString(KEY_USER_ID, "").orEmpty().isNotEmpty(),
            hasBuiltInConfig = hasBuiltInConfig(),
            customUrl = prefs.getString(KEY_CUSTOM_URL, null) ?: url,
            customAnonKey = prefs.getString(KEY_CUSTOM_ANON_KEY, null) ?: anonKey,
            messageKey = messageKey,
            messageCount = messageCount,
        )
    }

    /**
     * Missing keys, JSON null, empty strings and the text "null" all become Kotlin null. A
     * non-string value comes back as its text, so 5 becomes "5".
     */
    private fun optStr(obj: JSONObject?, key: String): String? =
        obj?.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)?.takeIf { it.isNotEmpty() && it != "null" }

    /** PKCE (RFC 7636, S256): a random verifier and base64url(SHA-256(verifier)), unpadded. */
    private fun generatePkcePair(): Pair<String, String> {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val verifier = b64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        val challenge = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        return verifier to challenge
    }

    /** Query and fragment parameters of the redirect, URL-decoded; the fragment wins on a clash. */
    private fun extractAuthCallbackParams(url: String): Map<String, String> {
        val query = url.substringBefore('#').substringAfter('?', "")
        val fragment = url.substringAfter('#', "")
        return (query.split('&') + fragment.split('&')).filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    // ---- Transport (HttpURLConnection + org.json) ----

    private data class HttpResult(val code: Int, val body: String)

    /**
     * These private markers separate a rejected session (Unauthorized), a failed sign-in (Auth),
     * transport or server failures (Network) and an unusable endpoint (Config), and callers branch
     * on them.
     */
    private sealed class SyncException : Exception() {
        object Unauthorized : SyncException()
        object Auth : SyncException()
        object Network : SyncException()
        object Config : SyncException()
    }

    /**
     * Any HTTP status is returned as a result rather than thrown, so callers decide per status
     * code. Only an unopenable URL (Config) and transport failures (Network) throw.
     */
    private fun request(
        method: String,
        urlString: String,
        anonKey: String,
        bearer: String?,
        extraHeaders: Map<String, String> = emptyMap(),
        body: String? = null,
    ): HttpResult {
        val connection = runCatching {
            (URI(urlString).toURL().openConnection() as? HttpURLConnection)
        }.getOrNull() ?: throw SyncException.Config
        // Connecting and reading each have a 15-second limit, so one stalled call can hold the
        // single worker for about 30 seconds.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.requestMethod = method
        connection.setRequestProperty("apikey", anonKey)
        // Without a bearer token, only the apikey header identifies the caller.
        if (!bearer.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $bearer")
        connection.setRequestProperty("Accept", "application/json")
        extraHeaders.forEach { (k, v) -> connection.setRequestProperty(k, v) }

        return try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written as UTF-8 JSON, and setting doOutput makes the connection
                // send it with the chosen method.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Status 400 and above is read from the error stream, so error bodies (such as an
            // error key) reach the caller. A null stream gives an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            HttpResult(code, text)
        } catch (e: Exception) {
            // Any I/O failure, including a timeout, is reported as Network.
            throw SyncException.Network
        } finally {
            // The connection is closed whether reading succeeded or not.
            connection.disconnect()
        }
    }

    /**
     * All of these Prefs keys hold strings, and an empty string means unset.
     */
    private companion object {
        private const val KEY_CUSTOM_URL = "supabase_url"
        private const val KEY_CUSTOM_ANON_KEY = "supabase_anon_key"
        private const val KEY_ACCESS_TOKEN = "account_access_token"
        private const val KEY_REFRESH_TOKEN = "account_refresh_token"
        private const val KEY_USER_ID = "account_user_id"
        private const val KEY_USER_DISPLAY = "account_user_display"
        private const val KEY_PKCE_VERIFIER = "account_pkce_verifier"
    }
}
