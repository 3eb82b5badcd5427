/*
 * Test helpers: runs stubs/supabase_stub.py on a free port, and signs in through MainActivity as a
 * user does, following the sign-in page that AndroidPlatform opened like a browser would.
 */
package org.mibetec.mibetec

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.mibetec.mibetec.data.AccountState
import org.mibetec.mibetec.data.BillingStatus
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class SupabaseStub(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/supabase_stub.py", "--port", "0") + args)
        .redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** The redirect that the sign-in page answers with, as a browser gets it. */
fun followSignInPage(authorizeUrl: String): String {
    val page = URI(authorizeUrl).toURL().openConnection() as HttpURLConnection
    page.instanceFollowRedirects = false
    return page.getHeaderField("Location").also { page.disconnect() }
}

/** Waits for the first callback value that [accept] takes. */
fun <T> await(accept: (T) -> Boolean = { true }, start: ((T) -> Unit) -> Unit): T {
    val values = LinkedBlockingQueue<List<T>>()
    start { values.add(listOf(it)) }
    while (true) {
        val value = (values.poll(20, TimeUnit.SECONDS) ?: error("no callback")).single()
        if (accept(value)) return value
    }
}

data class SignInResult(val state: AccountState, val done: Set<String>?, val billing: BillingStatus?)

/** Signs in with [provider]; the browser step maps the authorize URL to the redirect it ends on. */
fun signIn(
    controller: ActivityController<MainActivity>,
    provider: String,
    url: String?,
    key: String?,
    isPremium: Boolean = false,
    localDone: Set<String> = emptySet(),
    browser: (String) -> String = ::followSignInPage,
): SignInResult {
    val activity = controller.get()
    val results = LinkedBlockingQueue<SignInResult>()
    activity.vm.account.signInWithOAuth(provider, activity.platform, "", "", url, key, isPremium, localDone) { s, d, b ->
        results.add(SignInResult(s, d, b))
    }
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).nextStartedActivity?.let {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browser(it.dataString!!))))
        }
        val result = results.poll(20, TimeUnit.MILLISECONDS) ?: continue
        if (result.state.status != "working" && result.state.status != "syncing") return result
    }
    error("sign-in did not finish")
}
