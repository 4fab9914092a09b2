/*
 * Drives a home-screen widget that shows today's track occupancy, a race timer and the day's ride
 * count. An update broadcast or the repeating alarm reaches onReceive, which holds the broadcast
 * open with goAsync and hands off to refresh. Refresh runs on one background thread and calls
 * fetch for three JSON endpoints. When a call fails, it falls back to same-day copies cached in
 * SharedPreferences, then builds one RemoteViews and pushes it to every widget instance.
 * occupiedPercent and renderTimer turn the payloads into display text, and a status label reflects
 * which sources came back fresh.
 */
package cz.miratro.control

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Widget s daty z API:
 * - public-availability.php: zaplněnost dnešního intervalu,
 * - race-api.php: stav časomíry a zbývající čas,
 * - race-daily-count.php: dnešní počet jízd.
 */
class ControlArenaWidget : AppWidgetProvider() {
    /**
     * Update broadcasts are consumed in onReceive without calling super, so the base class never
     * dispatches them here; all drawing happens in refresh.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Unit

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            ACTION_REFRESH -> {
                // goAsync lets the receiver return while the worker thread runs; the pending
                // result must be finished once, which refresh does through its callback.
                val result = goAsync()
                val app = context.applicationContext
                // Only the system update broadcast arms the alarm; the alarm's own ACTION_REFRESH
                // just refreshes.
                if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) schedule(app)
                refresh(app) { result.finish() }
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                // When the last widget is removed, the repeating alarm is cancelled through an
                // identical PendingIntent so AlarmManager can match it.
                cancel(context.applicationContext)
                super.onReceive(context, intent)
            }
            else -> super.onReceive(context, intent)
        }
    }

    companion object {
        private const val PREF = "arena_widget_command_v080"
        private const val ROOT = "https://portal.kart-arena.example"
        private const val ACTION_REFRESH = "cz.miratro.command.ARENA_REFRESH"
        private const val GOOD = 0xFF44E68A.toInt()
        private const val WARNING = 0xFFFFB94A.toInt()
        private const val DANGER = 0xFFFF5C50.toInt()
        private const val STALE_AFTER_MS = 600_000L
        private val localZone: ZoneId = ZoneId.of("Europe/Prague")
        /**
         * One thread runs all refreshes in turn, so two refreshes never write the same preference
         * keys at the same time.
         */
        private val worker = Executors.newSingleThreadExecutor()

        /**
         * Request code and action must stay identical between schedule and cancel, or cancel would
         * not find the registered alarm.
         */
        private fun alarmIntent(context: Context): PendingIntent {
            val intent = Intent(context, ControlArenaWidget::class.java).setAction(ACTION_REFRESH)
            return PendingIntent.getBroadcast(
                context, 401, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * First delivery about a minute from now, then roughly every minute; being inexact, the
         * system may batch or delay deliveries.
         */
        private fun schedule(context: Context) {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60_000L,
                60_000L,
                alarmIntent(context)
            )
        }

        private fun cancel(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context))
        }

        /**
         * Throws on a non-200 status, an unreadable body, invalid JSON or a payload whose ok flag
         * is not true; callers catch this and fall back to cached data.
         */
        private fun fetch(url: String): JSONObject = with(URL(url).openConnection() as HttpURLConnection) {
            connectTimeout = 3500
            readTimeout = 3500
            setRequestProperty("Accept", "application/json")
            try {
                // Reading responseCode sends the request; error throws IllegalStateException, and
                // the finally block still disconnects.
                if (responseCode != 200) error("HTTP $responseCode")
                val text = inputStream.bufferedReader().use { it.readText() }
                // A missing ok field counts as false, so valid JSON without it is rejected.
                JSONObject(text).also { if (!it.optBoolean("ok", false)) error("API not OK") }
            } finally { disconnect() }
        }

        private fun link(context: Context, path: String, request: Int): PendingIntent =
            PendingIntent.getActivity(
                context, request,
                Intent(Intent.ACTION_VIEW, Uri.parse(ROOT + path))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /**
         * Intents for different pages differ only in extras, which PendingIntent matching ignores,
         * so distinct request codes keep them from overwriting each other under
         * FLAG_UPDATE_CURRENT.
         */
        private fun openCommander(context: Context, page: String, request: Int): PendingIntent =
            PendingIntent.getActivity(
                context, request,
                Intent(context, ControlActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("nav_page", page)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /**
         * Returns the share of today's opening window, in whole percent, that is covered by
         * reservations dated today. Times are minutes since midnight, and overlapping reservations
         * are merged so shared minutes count once. Example on a weekday, with a window of
         * 14:30–22:00 (450 minutes): 15:00–16:00 and 15:30–17:00 merge into 120 minutes, and
         * 120*100/450 = 26.7, which rounds to 27.
         */
        internal fun occupiedPercent(payload: JSONObject, day: LocalDate): Int {
            val reservations = payload.optJSONArray("items") ?: return 0
            // DayOfWeek values run from Monday=1 to Sunday=7, so Saturday and Sunday open at 11:00
            // and other days at 14:30.
            val open = if (day.dayOfWeek.value >= DayOfWeek.SATURDAY.value) 11 * 60 else 14 * 60 + 30
            val close = 22 * 60
            val occupied = (0 until reservations.length())
                .mapNotNull { reservations.optJSONObject(it) }
                .filter { it.optString("date") == day.toString() }
                .mapNotNull { item ->
                    val start = runCatching { LocalTime.parse(item.getString("start")).toSecondOfDay() / 60 }.getOrNull()
                    val end = runCatching { LocalTime.parse(item.getString("end")).toSecondOfDay() / 60 }.getOrNull()
                    // Entries whose start or end is missing or unparsable are dropped; the rest
                    // are clipped to the opening window.
                    if (start == null || end == null) null else max(start, open) to min(end, close)
                }
                .filter { (start, end) -> end > start }
                .sortedBy { it.first }

            var occupiedMinutes = 0
            var coveredUntil = open
            for ((start, end) in occupied) {
                // An interval ending inside the covered span adds nothing; an overlapping one
                // contributes only the part after coveredUntil.
                if (end <= coveredUntil) continue
                val effectiveStart = max(coveredUntil, start)
                occupiedMinutes += end - effectiveStart
                coveredUntil = end
            }
            // A missing or empty items array yields 0; the clamp keeps the result within 0–100.
            return ((occupiedMinutes * 100.0) / (close - open)).roundToInt().coerceIn(0, 100)
        }

        private fun mmss(timeMs: Long): String {
            // Rounds up to whole seconds so a partly elapsed second still shows: 61001 ms gives 62
            // s, shown as 01:02, and negative input shows 00:00.
            val total = (timeMs.coerceAtLeast(0L) + 999L) / 1000L
            return "%02d:%02d".format(Locale.ROOT, total / 60, total % 60)
        }

        private fun renderTimer(
            views: RemoteViews,
            race: JSONObject?,
            raceFresh: Boolean,
            raceUpdatedMs: Long,
            now: Long
        ) {
            // Resets the chronometer to stopped with a placeholder; every early return below
            // leaves this state.
            views.setChronometer(R.id.timer, SystemClock.elapsedRealtime(), null, false)
            views.setTextViewText(R.id.timer, "--:--")
            // The colour reflects only whether this refresh fetched race data; a cached payload is
            // drawn in the warning colour.
            views.setTextColor(R.id.timer, if (raceFresh) GOOD else WARNING)

            val timer = race?.optJSONObject("timer") ?: return
            val remaining = timer.optLong("remaining_ms", -1L)
            if (remaining < 0L) return
            when (timer.optString("state", "idle")) {
                "running" -> if (raceFresh && remaining > 0L) {
                    views.setChronometerCountDown(R.id.timer, true)
                    views.setChronometer(R.id.timer, SystemClock.elapsedRealtime() + remaining, null, true)
                } else views.setTextViewText(R.id.timer, mmss(remaining))
                "paused" -> views.setTextViewText(R.id.timer, mmss(remaining))
                else -> views.setTextViewText(R.id.timer, "--:--")
            }
        }

        /**
         * Fetches all three sources and redraws every widget instance. finished is called once,
         * either at once when no widget exists or after the worker ends, whether it succeeded or
         * not.
         */
        fun refresh(context: Context, finished: () -> Unit = {}) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, ControlArenaWidget::class.java))
            if (widgetIds.isEmpty()) {
                finished()
                return
            }

            worker.execute {
                var race: JSONObject? = null
                var availability: JSONObject? = null
                var raceFresh = false
                var occupancyFresh = false
                var raceUpdatedMs = 0L
                var occupancyUpdatedMs = 0L
                var lastError = ""
                try {
                    val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    val nowMs = System.currentTimeMillis()
                    val day = LocalDate.now(localZone)
                    val today = day.toString()
                    // The time of the first refresh is stored once and starts a grace period.
                    // During it, a widget that has never completed a full sync shows a waiting
                    // label instead of an error.
                    val firstAttemptMs = prefs.getLong("first_attempt_ms", 0L).takeIf { it > 0L } ?: nowMs.also {
                        prefs.edit().putLong("first_attempt_ms", it).apply()
                    }
                    val initialStartupGraceMs = 10 * 60_000L
                    val views = RemoteViews(context.packageName, R.layout.widget_arena)
                    // Click targets are set on every refresh because each update replaces the
                    // whole RemoteViews.
                    views.setOnClickPendingIntent(R.id.slot_rides, link(context, "/race-history.php", 304))
                    views.setOnClickPendingIntent(R.id.slot_timer, link(context, "/race-live/", 301))
                    views.setOnClickPendingIntent(R.id.slot_events, openCommander(context, "overview", 302))
                    views.setOnClickPendingIntent(R.id.slot_status, openCommander(context, "nacelnik", 303))
                    views.setTextViewText(R.id.rides, "—")
                    raceUpdatedMs = prefs.getLong("race_updated_ms", 0L)
                    try {
                        race = fetch("$ROOT/race-api.php?action=leaderboard")
                        raceFresh = true
                        raceUpdatedMs = System.currentTimeMillis()
                        prefs.edit()
                            .putString("race_json", race.toString())
                            .putString("race_date", today)
                            .putLong("race_updated_ms", raceUpdatedMs)
                            .apply()
                    } catch (e: Exception) {
                        lastError = "race: ${e.javaClass.simpleName}: ${e.message.orEmpty()}"
                        // Cached payloads are used only if they were saved on the same local date,
                        // so data from a previous day is not shown after midnight.
                        if (prefs.getString("race_date", null) == today) {
                            race = prefs.getString("race_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
                        }
                    }

                    try {
                        availability = fetch("$ROOT/public-availability.php?from=$today&to=$today")
                        occupancyFresh = true
                        occupancyUpdatedMs = System.currentTimeMillis()
                        prefs.edit()
                            .putString("availability_json", availability.toString())
                            .putString("availability_date", today)
                            .putLong("occupancy_updated_ms", occupancyUpdatedMs)
                            .apply()
                    } catch (e: Exception) {
                        lastError += (if (lastError.isNotEmpty()) "; " else "") +
                            "occupancy: ${e.javaClass.simpleName}: ${e.message.orEmpty()}"
                        if (prefs.getString("availability_date", null) == today) {
                            availability = prefs.getString("availability_json", null)
                                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                        }
                    }

                    // Dnešní počet jízd z cache zůstane zobrazen, když stažení selže.
                    var ridesCount = if (prefs.getString("rides_date", "") == today) {
                        // -1 means no count is known for today and is drawn as a dash.
                        prefs.getInt("rides_count", -1)
                    } else -1
                    var ridesFresh = false
                    var ridesHealthIssue = false
                    var ridesIncomplete = false
                    try {
                        val daily = fetch("$ROOT/race-daily-count.php")
                        val serverDate = daily.getString("date")
                        val rules = daily.optString("counting")
                        // The response must be for today's local date and use the expected
                        // counting rule; anything else counts as a failure and leaves the cached
                        // count in place.
                        if (serverDate != today || rules != "distinct_scored_entries_with_pass") {
                            error("Unexpected daily stats")
                        }
                        ridesCount = daily.getInt("kart_rides")
                        if (ridesCount < 0) error("Invalid count")
                        // Timing counts as unhealthy on an RFID fault status, or when
                        // timing_healthy is present and false; an absent flag counts as healthy.
                        ridesHealthIssue = daily.optString("timing_status") == "rfid_fault" ||
                            (daily.has("timing_healthy") && !daily.optBoolean("timing_healthy"))
                        ridesIncomplete = daily.optBoolean("count_incomplete", false)
                        // A count from unhealthy or incomplete timing is still shown and cached
                        // but not marked fresh. Its message replaces any earlier race or occupancy
                        // error text.
                        ridesFresh = !ridesHealthIssue && !ridesIncomplete
                        if (ridesHealthIssue) {
                            lastError = "RFID časomíra: ${daily.optString("timing_status", "unhealthy")}"
                        } else if (ridesIncomplete) {
                            lastError = "Počet jízd neúplný"
                        }
                        prefs.edit().putString("rides_date", today).putInt("rides_count", ridesCount).apply()
                    } catch (e: Exception) {
                        lastError += (if (lastError.isNotEmpty()) "; " else "") +
                            "rides: ${e.javaClass.simpleName}"
                    }
                    views.setTextViewText(R.id.rides, if (ridesCount >= 0) ridesCount.toString() else "—")
                    views.setTextColor(R.id.rides, if (ridesFresh) Color.WHITE else WARNING)

                    val now = System.currentTimeMillis()
                    // A full sync needs all three sources fresh; only then is last_full_sync_ms
                    // advanced, otherwise the combined error text, cut to 240 characters, is
                    // stored.
                    val fresh = raceFresh && occupancyFresh && ridesFresh
                    if (fresh) {
                        prefs.edit()
                            .putLong("last_full_sync_ms", now)
                            .apply()
                    } else {
                        prefs.edit()
                            .putString("last_error", lastError.take(240))
                            .putLong("last_error_at", now)
                            .apply()
                    }
                    val lastFullSyncMs = if (fresh) now else prefs.getLong("last_full_sync_ms", 0L)
                    val recentFullSync = lastFullSyncMs > 0L && now - lastFullSyncMs < STALE_AFTER_MS
                    // Grace applies only while no full sync has ever been recorded and within ten
                    // minutes of the first attempt.
                    val startupGrace = lastFullSyncMs == 0L && now - firstAttemptMs < initialStartupGraceMs

                    // Timing problems take precedence. When all three sources failed, history
                    // decides the label: a full sync five minutes ago gives ZPOŽ., no sync ever
                    // with a first attempt three minutes ago gives ČEKÁ, and otherwise BEZ DAT.
                    // Partial failures give ZPOŽ.
                    val status = when {
                        ridesHealthIssue -> "RFID!"
                        ridesIncomplete -> "DÍLČÍ"
                        fresh -> "OK"
                        !raceFresh && !occupancyFresh && !ridesFresh -> when {
                            recentFullSync -> "ZPOŽ."
                            startupGrace -> "ČEKÁ"
                            else -> "BEZ DAT"
                        }
                        else -> "ZPOŽ."
                    }
                    // Mirrors the status choice: danger for a timing fault or the BEZ DAT case,
                    // good for a full sync, warning otherwise.
                    val statusColor = when {
                        ridesHealthIssue -> DANGER
                        ridesIncomplete -> WARNING
                        fresh -> GOOD
                        !raceFresh && !occupancyFresh && !ridesFresh &&
                            !recentFullSync && !startupGrace -> DANGER
                        else -> WARNING
                    }
                    views.setTextViewText(R.id.status, status)
                    views.setTextColor(R.id.status, statusColor)
                    views.setTextViewText(
                        R.id.last_sync,
                        if (lastFullSyncMs > 0L) {
                            Instant.ofEpochMilli(lastFullSyncMs).atZone(localZone)
                                .format(DateTimeFormatter.ofPattern("HH:mm"))
                        } else "—"
                    )
                    renderTimer(views, race, raceFresh, raceUpdatedMs, now)
                    views.setTextViewText(
                        R.id.occupancy,
                        availability?.let { "${occupiedPercent(it, day)}%" } ?: "—"
                    )
                    views.setTextColor(R.id.occupancy, if (occupancyFresh) Color.WHITE else WARNING)
                    // The same RemoteViews goes to each instance, so all widgets show identical
                    // content.
                    widgetIds.forEach { appWidgetManager.updateAppWidget(it, views) }
                } catch (e: Exception) {
                    // Any unexpected exception skips the widget update and is only recorded in
                    // preferences.
                    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                        .putString("last_fatal_error", "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
                        .putLong("last_error_at", System.currentTimeMillis())
                        .apply()
                } finally {
                    // Runs on every path, so the broadcast held by goAsync is released.
                    finished()
                }
            }
        }
    }
}
