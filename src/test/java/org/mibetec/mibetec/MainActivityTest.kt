/*
 * Launches MainActivity under Robolectric and checks that it builds the app over the bundled
 * content and that the manifest routes mibetec redirects to it. It also checks that
 * AndroidPlatform passes a redirect to a pending sign-in only once, and passes none after that
 * sign-in completes or is cancelled.
 */
package org.mibetec.mibetec

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity is built per test method, so each case starts with no pending sign-in.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun redirect(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    @Test
    fun launchBuildsTheAppOverBundledContentAndOwnsTheRedirectScheme() {
        // The bundled content has one net lesson and one book with id 1984, and a new install
        // starts signed out.
        assertEquals(1, activity.vm.content.netLessons.size)
        assertEquals("1984", activity.vm.content.books.single().str("id"))
        assertFalse(activity.vm.account.initialState().isSignedIn)

        // Resolving through the package manager checks the manifest's intent filter, not
        // handleRedirect.
        val resolved = activity.packageManager.resolveActivity(redirect("mibetec://auth-callback?code=c"), 0)
        assertEquals(MainActivity::class.java.name, resolved!!.activityInfo.name)
    }

    @Test
    fun redirectToTheRunningActivityCompletesThePendingSignInOnce() {
        var result: String? = "none"
        activity.platform.startOAuth("t", "b", { "https://auth.test/authorize?redirect_to=$it" }) { result = it }
        // Lets posted main-thread work run before the started browser intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://auth.test/authorize?redirect_to=mibetec://auth-callback", browser.dataString)

        controller.newIntent(redirect("mibetec://auth-callback?code=abc"))
        assertEquals("mibetec://auth-callback?code=abc", result)
        result = "none"
        // A second redirect finds no pending sign-in, so onResult is not called again.
        controller.newIntent(redirect("mibetec://auth-callback?code=again"))
        assertEquals("none", result)
    }

    @Test
    fun cancelledSignInIgnoresALateRedirect() {
        var result: String? = "none"
        activity.platform.startOAuth("t", "b", { "https://auth.test/authorize" }) { result = it }
        activity.platform.cancelOAuth()
        // After cancelOAuth the redirect still reaches the activity, but onResult is not called.
        controller.newIntent(redirect("mibetec://auth-callback?code=abc"))
        assertEquals("none", result)
    }
}
