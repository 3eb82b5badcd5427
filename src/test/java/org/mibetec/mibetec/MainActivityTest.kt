package org.mibetec.mibetec

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchBuildsTheAppOverBundledContentAndOwnsTheRedirectScheme() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(1, activity.vm.content.netLessons.size)
        assertEquals("1984", activity.vm.content.books.single().str("id"))
        assertFalse(activity.vm.account.initialState().isSignedIn)

        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("mibetec://auth-callback?code=c"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = activity.packageManager.resolveActivity(redirect, 0)
        assertEquals(MainActivity::class.java.name, resolved!!.activityInfo.name)
    }
}
