/*
 * The app's Android entry point: builds the AppViewModel over the bundled content, this device's
 * platform and the app's preferences, and passes sign-in redirects (mibetec://...) to the platform.
 */
package org.mibetec.mibetec

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.mibetec.mibetec.data.Content

class MainActivity : Activity() {
    lateinit var platform: AndroidPlatform
    lateinit var vm: AppViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        platform = AndroidPlatform(this)
        vm = AppViewModel(Content.bundled(), platform, getSharedPreferences("mibetec", MODE_PRIVATE))
        handleRedirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleRedirect(intent)
    }

    private fun handleRedirect(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == AndroidPlatform.REDIRECT_SCHEME) platform.completeOAuth(data.toString())
    }
}
