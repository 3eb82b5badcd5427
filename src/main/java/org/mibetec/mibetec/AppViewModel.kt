/*
 * Holds the app's content and platform and the data classes built over its preferences, one of
 * each for the whole app.
 */
package org.mibetec.mibetec

import org.mibetec.mibetec.data.AccountSync
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.GradAiStore
import org.mibetec.mibetec.data.LeaderboardStore
import org.mibetec.mibetec.data.MistakeStore
import org.mibetec.mibetec.data.PremiumStore
import org.mibetec.mibetec.data.StreakStore
import org.mibetec.mibetec.platform.Platform
import org.mibetec.mibetec.platform.Prefs

class AppViewModel(val content: Content, val platform: Platform, prefs: Prefs) {
    val account = AccountSync(prefs, content)
    val premium = PremiumStore(prefs)
    val streak = StreakStore(prefs)
    val mistakes = MistakeStore(prefs)
    val leaderboard = LeaderboardStore(prefs)
    val gradAi = GradAiStore(prefs)
}
