/*
 * The README's start: launches MainActivity in Robolectric as Android would and prints what the
 * app built. Run it with `mvn -B test -Dtest=StartApp` (it is not part of the test run).
 */
package org.mibetec.mibetec

import org.junit.Test
import org.junit.runner.RunWith
import org.mibetec.mibetec.data.InteractiveVideoBuilder
import org.mibetec.mibetec.data.UiLang
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val vm = Robolectric.buildActivity(MainActivity::class.java).setup().get().vm
        val videos = InteractiveVideoBuilder.catalog(vm.content, UiLang.Cs)
        println("content: ${videos.count { !it.isBook }} lessons, ${vm.content.books.size} books, ${vm.content.subjects.size} subjects")
        println("account: ${vm.account.initialState()}")
        println("premium: ${vm.premium.loadBillingStatus().plan}, exercises left today: ${vm.premium.dailyExercisesRemaining}")
    }
}
