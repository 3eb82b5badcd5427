/*
 * The README's start: launches MainActivity in Robolectric as Android would and prints what the
 * app built. Run it with `mvn -B test -Dtest=StartApp` (it is not part of the test run). With
 * SUPABASE_URL and SUPABASE_ANON_KEY set (for example to stubs/supabase_stub.py), it also signs in
 * with Google as a user does and prints the account after sign-in and a progress sync.
 */
package org.mibetec.mibetec

import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.data.AccountState
import org.mibetec.mibetec.data.InteractiveVideoBuilder
import org.mibetec.mibetec.data.UiLang
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = controller.get().vm
        val videos = InteractiveVideoBuilder.catalog(vm.content, UiLang.Cs)
        println("content: ${videos.count { !it.isBook }} lessons, ${vm.content.books.size} books, ${vm.content.subjects.size} subjects")
        println("account: ${vm.account.initialState()}")
        println("premium: ${vm.premium.loadBillingStatus().plan}, exercises left today: ${vm.premium.dailyExercisesRemaining}")
        if (System.getenv("SUPABASE_URL").isNullOrBlank()) return
        val signedIn = signIn(controller, "google", null, null)
        println("signed in: ${signedIn.state}, billing: ${signedIn.billing}")
        val synced = await<AccountState>({ it.status != "syncing" }) { cb -> vm.account.sync(setOf("netex0"), true) { s, _ -> cb(s) } }
        println("synced: ${synced.status}, ${synced.messageCount} done on the server")
    }
}
