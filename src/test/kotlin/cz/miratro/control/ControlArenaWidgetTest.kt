/*
 * Robolectric tests for ControlArenaWidget against ArenaPortal, which answers the widget's HTTPS
 * requests from the temp file data. deliver() writes the JSON, binds widget id 1, broadcasts the
 * action and drains the main looper. It then waits up to 30 seconds on the receiver's pending
 * result, and reads the rendered view only after that. The portal starts once per class, lazily in
 * @Before, and stops in @AfterClass. The widget's shared preferences, which hold its caches and
 * last error, carry over between deliveries within a test.
 */
package cz.miratro.control

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ArenaPortal

@RunWith(RobolectricTestRunner::class)
class ControlArenaWidgetTest {
    companion object {
        /**
         * There is one file for the whole class: every deliver() overwrites it, and the portal
         * reads it on each request.
         */
        private val data: File = File.createTempFile("arena", ".json")
        private var portal: ArenaPortal? = null

        @AfterClass @JvmStatic
        fun stopPortal() { portal?.close() }

        const val GOOD = 0xFF44E68A.toInt()
        const val WARNING = 0xFFFFB94A.toInt()
        const val DANGER = 0xFFFF5C50.toInt()
        /**
         * Worked numbers: rides counts entries 1 and 2 once each and skips unscored entry 3,
         * giving 2. The paused race keeps 61001 ms, shown rounded up as 01:02. The overlapping
         * slots merge to 15:00-17:00, 120 minutes: of 450 weekday minutes that is 27%, of 660
         * weekend minutes 18%.
         */
        const val FULL = """{"race":{"state":"paused","remaining_ms":61001},
            "availability":[{"start":"15:00","end":"16:00"},{"start":"15:30","end":"17:00"}],
            "daily":{"rides":[{"entry":1,"scored":true,"pass":true},{"entry":1,"scored":true,"pass":true},
                {"entry":2,"scored":true,"pass":true},{"entry":3,"scored":false,"pass":true}]}}"""
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val provider = ComponentName(app, ControlArenaWidget::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val prefs get() = app.getSharedPreferences("arena_widget_command_v080", Context.MODE_PRIVATE)
    /**
     * Uses the Prague zone, the same zone the portal uses for its default date.
     */
    private val today = LocalDate.now(ZoneId.of("Europe/Prague"))

    /** Started inside the sandbox, where its certificate and the client's trust use one TLS provider. */
    @Before
    fun startPortal() {
        if (portal == null) portal = ArenaPortal(data)
    }

    /** Writes the portal's data, then delivers [action] to the widget on the home screen as Android does. */
    private fun deliver(json: String?, action: String = AppWidgetManager.ACTION_APPWIDGET_UPDATE): View {
        json?.let { data.writeText(it) }
        shadowOf(manager).bindAppWidgetId(1, provider)
        app.sendBroadcast(Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is ControlArenaWidget }.broadcastReceiver
        // The wait ends only when the widget has finished the broadcast it took asynchronously, so
        // the view below is complete.
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(30, TimeUnit.SECONDS)
        return shadowOf(manager).getViewFor(1)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.color(id: Int) = findViewById<TextView>(id).currentTextColor
    private fun View.status() = text(R.id.status) to color(R.id.status)

    @Test
    fun anUpdateSchedulesTheAlarmAndShowsTheThreeSources() {
        val view = deliver(FULL)
        assertEquals("2", view.text(R.id.rides))
        assertEquals(if (today.dayOfWeek.value >= 6) "18%" else "27%", view.text(R.id.occupancy))
        assertEquals("01:02", view.text(R.id.timer))
        assertEquals("OK" to GOOD, view.status())
        assertTrue(view.text(R.id.last_sync).matches(Regex("\\d\\d:\\d\\d")))
        val alarm = alarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(60_000L, alarm.intervalMs)
        assertEquals("cz.miratro.command.ARENA_REFRESH", shadowOf(alarm.operation).savedIntent.action)
    }

    @Test
    fun theAlarmsRefreshUpdatesTheWidgetAndLeavesTheAlarmAlone() {
        val view = deliver(FULL, "cz.miratro.command.ARENA_REFRESH")
        assertEquals("OK", view.text(R.id.status))
        // The refresh action redraws the widget but schedules nothing, so no alarm is recorded.
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun removingTheLastWidgetCancelsTheAlarm() {
        deliver(FULL)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun aFailingSourceKeepsTodaysCacheInTheWarningColour() {
        deliver(FULL)
        // This payload has no daily source, so the portal answers ok false for it. rides falls
        // back to the count cached by the first delivery, in the warning colour, and last_error
        // names the failing source and exception.
        val view = deliver("""{"race":{"state":"running","remaining_ms":600000},"availability":[]}""")
        assertEquals("2", view.text(R.id.rides))
        assertEquals(WARNING, view.color(R.id.rides))
        assertEquals("ZPOŽ." to WARNING, view.status())
        assertEquals("rides: IllegalStateException", prefs.getString("last_error", null))
    }

    @Test
    fun statusesAfterATotalOutage() {
        // With nothing fetched yet the status is ČEKÁ. After one full sync, a total outage shows
        // ZPOŽ. Once last_full_sync_ms is set to 1 ms after the epoch, the status reads BEZ DAT in
        // the danger colour. Passing null leaves the file as {}, so every source fails again.
        assertEquals("ČEKÁ" to WARNING, deliver("{}").status())
        deliver(FULL)
        assertEquals("ZPOŽ." to WARNING, deliver("{}").status())
        prefs.edit().putLong("last_full_sync_ms", 1L).commit()
        assertEquals("BEZ DAT" to DANGER, deliver(null).status())
        assertTrue(prefs.getString("last_error", "")!!.startsWith("race: IllegalStateException: API not OK; occupancy:"))
    }

    @Test
    fun timingFaultsAndIncompleteCountsShowInTheStatus() {
        val rides = JSONObject(FULL)
        rides.getJSONObject("daily").put("timing_status", "rfid_fault")
        val fault = deliver(rides.toString())
        assertEquals("RFID!" to DANGER, fault.status())
        // rfid_fault takes the status slot and turns the ride count to the warning colour, keeping
        // its value.
        assertEquals("2" to WARNING, fault.text(R.id.rides) to fault.color(R.id.rides))
        rides.getJSONObject("daily").remove("timing_status")
        rides.getJSONObject("daily").put("count_incomplete", true)
        assertEquals("DÍLČÍ" to WARNING, deliver(rides.toString()).status())
        assertEquals("Počet jízd neúplný", prefs.getString("last_error", null))
    }

    @Test
    fun cacheFromAnotherDayAndACountForAnotherDateAreNotShown() {
        prefs.edit().putString("rides_date", today.minusDays(1).toString()).putInt("rides_count", 9)
            .putString("race_date", today.minusDays(1).toString()).putString("race_json", """{"timer":{"state":"paused","remaining_ms":5000}}""")
            .commit()
        val rides = JSONObject(FULL)
        rides.remove("race")
        rides.getJSONObject("daily").put("date", today.minusDays(1).toString())
        // Yesterday's caches must be ignored. With race removed and the cached race dated
        // yesterday, the timer shows --:-- in warning. The daily answer dated yesterday is
        // rejected, so rides shows a dash rather than 2 or the cached 9.
        val view = deliver(rides.toString())
        assertEquals("—", view.text(R.id.rides))
        assertEquals("--:--" to WARNING, view.text(R.id.timer) to view.color(R.id.timer))
    }

    @Test
    fun theTimerRunsWhileFreshAndFreezesFromTheCache() {
        val view = deliver("""{"race":{"state":"running","remaining_ms":600000}}""")
        val timer = view.findViewById<Chronometer>(R.id.timer)
        assertTrue(timer.isCountDown)
        // While fresh, a running race counts down on the Chronometer, whose base lies about 600 s
        // ahead of elapsed time, with 10 s allowed for the request.
        assertTrue(timer.base > SystemClock.elapsedRealtime() + 590_000L)
        val stale = deliver("{}")
        // From the cache the timer is frozen text of 09 or 10 minutes, depending on the time
        // between deliveries.
        assertTrue(stale.text(R.id.timer).matches(Regex("(09|10):\\d\\d")))
        assertEquals(WARNING, stale.color(R.id.timer))
    }

    @Test
    fun eachSlotsTapLeadsToItsPage() {
        val view = deliver(FULL)
        val targets = listOf(R.id.slot_rides, R.id.slot_timer, R.id.slot_events, R.id.slot_status).map {
            view.findViewById<View>(it).performClick()
            // The first two slots open pages by URI; the last two open ControlActivity with a
            // nav_page extra.
            shadowOf(app).nextStartedActivity.let { intent -> intent.dataString ?: intent.getStringExtra("nav_page") }
        }
        assertEquals(
            listOf("https://portal.kart-arena.example/race-history.php", "https://portal.kart-arena.example/race-live/", "overview", "nacelnik"),
            targets
        )
    }

    @Test
    fun occupancyRules() {
        fun percent(day: LocalDate, items: String) =
            ControlArenaWidget.occupiedPercent(JSONObject("""{"items":[$items]}"""), day)
        val monday = LocalDate.of(2026, 12, 14)
        val saturday = LocalDate.of(2026, 12, 19)
        // Weekday window 14:30-22:00 (450 min), weekend 11:00-22:00 (660 min); clipped, overlaps once.
        assertEquals(100, percent(monday, """{"date":"2026-12-14","start":"10:00","end":"23:00"}"""))
        // On a weekend day, 11:00-14:00 and 13:00-16:30 merge to 11:00-16:30: 330 of 660 minutes,
        // 50%.
        assertEquals(50, percent(saturday, """{"date":"2026-12-19","start":"11:00","end":"14:00"},{"date":"2026-12-19","start":"13:00","end":"16:30"}"""))
        // Items for another date, items with an unparsable time, and items wholly before the 14:30
        // weekday opening all add nothing.
        assertEquals(0, percent(monday, """{"date":"2026-12-15","start":"15:00","end":"16:00"},{"date":"2026-12-14","start":"bad","end":"16:00"},{"date":"2026-12-14","start":"12:00","end":"14:00"}"""))
        // A response with no items gives 0.
        assertEquals(0, ControlArenaWidget.occupiedPercent(JSONObject("{}"), monday))
    }
}
