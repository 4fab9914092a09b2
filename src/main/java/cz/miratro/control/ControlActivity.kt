/*
 * Shows the web app in a WebView whose address is the base URL plus selected intent extras, and
 * gives the page a JavaScript bridge that passes its calls to ControlNotifications.
 * ControlNotifications.initialize runs before the page loads, so every bridge call comes after it.
 * Each new intent reloads the page with that intent's extras. On Android 13 and later the
 * notification permission is requested while it is not granted.
 */
package cz.miratro.control

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray

/**
 * Jediná obrazovka aplikace: webová aplikace LMX Control, které se předá ControlNotifications
 * přes rozhraní LmxControl.
 */
class ControlActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ControlNotifications.initialize(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(LmxControl(), "LmxControl")
        setContentView(web)
        web.loadUrl(target(intent))
        // Every notification waits for this permission on Android 13 and later.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /** A notification tapped while the app is open (SINGLE_TOP) brings its target here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        web.loadUrl(target(intent))
    }

    /** The base URL with each extra that the widget or a notification put as a query parameter. */
    private fun target(intent: Intent): String {
        // Example: extras event_id=123456L and choice=yes give the base URL plus
        // ?event_id=123456&choice=yes. Keys not in the extras add nothing, and values go in as
        // their toString text, so a Long id becomes its digits.
        val url = Uri.parse(BuildConfig.LMX_BASE_URL).buildUpon()
        for (key in listOf("nav_page", "event_id", "choice")) {
            @Suppress("DEPRECATION")
            intent.extras?.get(key)?.let { url.appendQueryParameter(key, it.toString()) }
        }
        return url.build().toString()
    }

    /**
     * These methods run on a background thread of the WebView, not the UI thread. notifyNew throws
     * a JSONException when the string is not a JSON array.
     */
    inner class LmxControl {
        @JavascriptInterface
        fun notifyNew(events: String) = ControlNotifications.notifyNew(this@ControlActivity, JSONArray(events))

        @JavascriptInterface
        fun postWakeup(eventId: Long) = ControlNotifications.postWakeup(this@ControlActivity, eventId)

        @JavascriptInterface
        fun diagnosticText(): String = ControlNotifications.diagnosticText(this@ControlActivity)

        @JavascriptInterface
        fun postLocalTest(): Boolean = ControlNotifications.postLocalTest(this@ControlActivity)

        @JavascriptInterface
        fun activeInAndroid(eventId: Long): Boolean = ControlNotifications.activeInAndroid(this@ControlActivity, eventId)
    }
}
