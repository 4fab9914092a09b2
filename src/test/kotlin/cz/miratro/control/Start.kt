/*
 * Runs the app once under Robolectric as a manual demonstration, printing what a user would see
 * instead of asserting. Optional system properties control it. data starts ArenaPortal on that
 * file and shows the widget first. extras become the launch intent's extras. events names files
 * whose JSON arrays are fed in order to the page's notifyNew. Any permission the activity asked
 * for is granted after launch, so later notifications can post. The run ends by printing the
 * diagnostic text and whether the local test notification was posted.
 */
package cz.miratro.control

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ArenaPortal

/**
 * The README's start, outside the default test run: Robolectric does Android's part around the app.
 * mvn -q test -Dtest=Start [-Ddata=stubs/arena.json] [-Dextras=nav_page=overview] [-Devents=a.json,b.json]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // use closes the portal once widget() returns, so the activity launched below runs without
        // the portal.
        System.getProperty("data")?.let { data -> ArenaPortal(File(data)).use { widget() } }
        val intent = Intent(app, ControlActivity::class.java)
        // Pairs are comma-separated key=value. Entries without = are skipped, and limit 2 keeps
        // any later = inside the value. event_id is put as a Long, which target() turns back into
        // digits; toLong throws on a non-numeric id.
        System.getProperty("extras").orEmpty().split(",").filter { "=" in it }.forEach {
            val (key, value) = it.split("=", limit = 2)
            if (key == "event_id") intent.putExtra(key, value.toLong()) else intent.putExtra(key, value)
        }
        val activity = launch(intent)
        shadowOf(activity).lastRequestedPermission?.let {
            println("Asks for ${it.requestedPermissions.joinToString()}: allowed")
            // Granting on the shadow application makes the notification code's permission checks
            // pass from here on.
            shadowOf(app).grantPermissions(*it.requestedPermissions)
        }
        val page = shadowOf(web(activity)).getJavascriptInterface("LmxControl") as ControlActivity.LmxControl
        // posted lists every active notification, so only those not yet in this set are counted
        // and printed for each file. add returns false for ones already printed, which keeps them
        // out of the filter.
        val shown = mutableSetOf<Notification>()
        System.getProperty("events").orEmpty().split(",").filter { it.isNotBlank() }.forEach { file ->
            page.notifyNew(File(file).readText())
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            println("Events $file: ${posted.count { it !in shown }} new notification(s)")
            posted.filter { shown.add(it) }.forEach {
                println("  [${it.channelId}] ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                    "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    it.actions.orEmpty().joinToString("") { action -> " [${action.title}]" })
            }
        }
        println("Diagnostics: ${page.diagnosticText()}")
        println("Local test shown: ${page.postLocalTest()}")
    }

    private fun launch(intent: Intent): ControlActivity {
        val activity = Robolectric.buildActivity(ControlActivity::class.java, intent).setup().get()
        println("App loads ${shadowOf(web(activity)).lastLoadedUrl}")
        return activity
    }

    private fun web(activity: ControlActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /** Puts one widget on the home screen and delivers APPWIDGET_UPDATE to it as Android does. */
    private fun widget() {
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, ControlArenaWidget::class.java)
        shadowOf(manager).bindAppWidgetId(1, provider)
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1))
        app.sendBroadcast(update)
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is ControlArenaWidget }.broadcastReceiver
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(30, TimeUnit.SECONDS)
        val view = shadowOf(manager).getViewFor(1)
        for ((name, id) in listOf("rides" to R.id.rides, "occupancy" to R.id.occupancy, "timer" to R.id.timer,
            "status" to R.id.status, "last sync" to R.id.last_sync)) {
            val text = view.findViewById<TextView>(id)
            println("Widget $name: ${text.text} (#${Integer.toHexString(text.currentTextColor).uppercase()})")
        }
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
            println("Alarm: ${it.operation.let { op -> shadowOf(op).savedIntent.action }} every ${it.intervalMs / 1000} s")
        }
        // Keeps the intent the events tap started, so the run ends by launching ControlActivity
        // with it and printing the URL its nav_page produces.
        var events: Intent? = null
        for ((name, id) in listOf("rides" to R.id.slot_rides, "timer" to R.id.slot_timer,
            "events" to R.id.slot_events, "status" to R.id.slot_status)) {
            view.findViewById<android.view.View>(id).performClick()
            val started = shadowOf(app).nextStartedActivity
            // A slot that opens a URL prints its data URI; otherwise it prints ControlActivity
            // with the nav_page extra.
            println("Tap $name: " + (started.data?.toString() ?: "ControlActivity nav_page=${started.getStringExtra("nav_page")}"))
            if (name == "events") events = started
        }
        print("Tap events, then: ")
        launch(events!!)
    }
}
