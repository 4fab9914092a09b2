/*
 * Posts the app's alerts through Android's own notification manager on six channels, each with a
 * fixed importance. notifyNew compares a batch of JSON events against two id cursors kept in
 * shared preferences and hands only new items to postEvent, which builds the notification and
 * optional Yes/No actions. postWakeup posts a generic placeholder under the same notification id
 * that postEvent uses for that event, so either one replaces the other. diagnosticText,
 * postLocalTest and activeInAndroid report on permission, app and system-channel state. Every
 * posting path calls initialize first, so the channels exist before notify is called.
 */
package cz.miratro.control

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object ControlNotifications {
    /**
     * Maps each short profile key to its channel name and importance; the real channel id is the
     * key prefixed with "lmx_v2_", and postEvent also uses these keys to check profile_key.
     */
    private val channels = linkedMapOf(
        "reservations" to ("Akce a rezervace" to NotificationManager.IMPORTANCE_HIGH),
        "finance" to ("Faktury a finance" to NotificationManager.IMPORTANCE_DEFAULT),
        "workshop" to ("Dílna a technika" to NotificationManager.IMPORTANCE_DEFAULT),
        "operations" to ("Provoz arény" to NotificationManager.IMPORTANCE_HIGH),
        "system" to ("Kritická a systémová hlášení" to NotificationManager.IMPORTANCE_HIGH),
        "info" to ("Informace" to NotificationManager.IMPORTANCE_LOW)
    )

    /**
     * Runs before every post and check, so repeated calls are expected; recreating a channel that
     * already exists does not reset the importance a user has since changed.
     */
    fun initialize(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        channels.forEach { (id, nameAndImportance) ->
            val channel = NotificationChannel(
                "lmx_v2_$id",
                nameAndImportance.first,
                nameAndImportance.second
            ).apply {
                description = "LMX Control - ${nameAndImportance.first}"
                enableLights(true)
            }
            manager.createNotificationChannel(channel)
        }
    }

    @Synchronized
    fun notifyNew(context: Context, events: JSONArray) {
        val prefs = context.getSharedPreferences("lmx_control_alerts", Context.MODE_PRIVATE)
        // Either flag marks the cursor as set up, so data saved with only last_event_id still
        // counts as initialized.
        val wasInitialized = prefs.getBoolean("cursor_initialized", false) || prefs.contains("last_event_id")
        val previousNotice = prefs.getLong("last_event_id", 0L)
        val previousAction = prefs.getLong("last_action_id", 0L)
        var highestNotice = previousNotice
        var highestAction = previousAction
        // Keyed by id, so an event repeated in the batch is kept once, as its last copy.
        val fresh = linkedMapOf<Long, JSONObject>()
        for (index in 0 until events.length()) {
            val event = events.optJSONObject(index) ?: continue
            // A missing or non-numeric id reads as 0 and the event is skipped.
            val id = event.optLong("id")
            if (id <= 0) continue
            val actionId = event.optLong("action_id", 0L)
            // The cursors advance past every valid event in the batch, even ones not shown.
            if (id > highestNotice) highestNotice = id
            if (actionId > highestAction) highestAction = actionId
            // Example with previous cursors 40 and 7: id 41 with seen 0 is unread; id 30 with
            // action_id 8 is kept as an action backfill; id 42 with seen 1 and no action_id is
            // skipped but still moves the cursor to 42.
            val isUnread = event.optInt("seen") == 0 && id > previousNotice
            val isActionBackfill = actionId > 0 && actionId > previousAction
            if (isUnread || isActionBackfill) fresh[id] = event
        }
        // On the first batch nothing is posted; the cursors jump to the highest ids seen.
        if (!wasInitialized) {
            // Při prvním spuštění se jen nastaví kurzor, stará hlášení se nezobrazí.
            prefs.edit()
                .putBoolean("cursor_initialized", true)
                .putLong("last_event_id", highestNotice)
                .putLong("last_action_id", highestAction)
                .apply()
            return
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return
        // Bez oprávnění se kurzor neposune, takže se položky zobrazí až po jeho udělení.
        prefs.edit()
            .putLong("last_event_id", highestNotice)
            .putLong("last_action_id", highestAction)
            .apply()
        // The cursor is already saved here, so an empty or fully seen batch still advances it.
        if (fresh.isEmpty()) return
        initialize(context)
        // Sorting by id and keeping the last twelve posts only the twelve highest ids, oldest
        // first.
        fresh.values.sortedBy { it.optLong("id") }.takeLast(12).forEach { postEvent(context, it) }
    }

    /**
     * Checks run in order and the first failing one decides the message; only the system channel
     * is inspected.
     */
    fun diagnosticText(context: Context): String {
        initialize(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        val permitted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (!permitted) return "Android nepovolil oprávnění k oznámením."
        if (!manager.areNotificationsEnabled()) return "Vypnutá oznámení celé aplikace."
        val systemChannel = manager.getNotificationChannel("lmx_v2_system")
        if (systemChannel == null || systemChannel.importance == NotificationManager.IMPORTANCE_NONE) {
            return "Systémový kanál je vypnutý. V nastavení Androidu jej povolte."
        }
        // Priority-only and all-pass filters fall through to the success message.
        when (manager.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_NONE,
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> return "Android omezuje oznámení režimem Nerušit."
        }
        return "Aplikace a systémový kanál povoleny. Zamčenou obrazovku, plovoucí oznámení a úsporu baterie řídí ještě Xiaomi."
    }

    /**
     * Unlike postEvent, this path does not check POST_NOTIFICATIONS itself; it relies on
     * areNotificationsEnabled and the system channel's importance.
     */
    fun postLocalTest(context: Context): Boolean {
        initialize(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel("lmx_v2_system") ?: return false
        if (channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        // A fixed id and request code mean each new test replaces the previous test notification
        // and its intent.
        val notificationId = 956301721
        val intent = PendingIntent.getActivity(
            context,
            notificationId,
            Intent(context, ControlActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            notificationId,
            Notification.Builder(context, "lmx_v2_system")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setColor(Color.rgb(249, 115, 22))
                .setContentTitle("LMX Control · Místní test")
                .setContentText("Vytvořeno přímo Androidem bez Firebase. Otevřete oznámení.")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
        )
        // Android posts asynchronously, so the new notification is not yet active here. A blocked
        // channel or app already yielded false above.
        return true
    }

    /**
     * Looks only at the system channel's state, then searches active notifications for the id
     * postEvent or postWakeup would use; any exception reads as not active.
     */
    fun activeInAndroid(context: Context, eventId: Long): Boolean {
        return try {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (!manager.areNotificationsEnabled()) return false
            val channel = manager.getNotificationChannel("lmx_v2_system") ?: return false
            if (channel.importance == NotificationManager.IMPORTANCE_NONE) return false
            val target = notificationId(eventId)
            manager.activeNotifications.any { it.id == target }
        } catch (_: Exception) { false }
    }

    /**
     * Example: event 5 gives 0x38000000 + 5; event 800000005 reduces to the same remainder and
     * maps to the same id.
     */
    private fun notificationId(eventId: Long): Int =
        (0x38000000 + (eventId % 800000000L)).toInt()

    /**
     * Does not touch the preference cursors, so notifyNew can still post the full event for this
     * id later, replacing this placeholder.
     */
    @Synchronized
    fun postWakeup(context: Context, eventId: Long) {
        if (eventId <= 0) return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return
        initialize(context)
        val openIntent = Intent(context, ControlActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("event_id", eventId)
        }
        // Matches postEvent's tap request code for the same event, so with FLAG_UPDATE_CURRENT
        // both share one PendingIntent, which carries the most recent extras.
        val requestCode = (eventId % 100000).toInt() * 4
        val pending = PendingIntent.getActivity(
            context, requestCode, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The text is generic; the event content is only fetched after the tap, through event_id.
        val builder = Notification.Builder(context, "lmx_v2_system")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setColor(Color.rgb(249, 115, 22))
            .setContentTitle("LMX Control · Nové upozornění")
            .setContentText("K dispozici je interní zpráva, klepnutím otevřete.")
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Stejné ID nahradí dřívější oznámení téže události.
        manager.notify(notificationId(eventId), builder.build())
    }

    @Synchronized
    fun postEvent(context: Context, event: JSONObject) {
        // Events without a positive id are dropped, matching the filter in notifyNew.
        val id = event.optLong("id")
        if (id <= 0) return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return

        initialize(context)
        val profile = event.optString("profile_key", "system")
        // A profile_key not listed in channels falls back to the system channel.
        val channelId = if (channels.containsKey(profile)) profile else "system"
        val openIntent = Intent(context, ControlActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("event_id", id)
        }
        // An invalid or empty ui_color makes parseColor throw, so the same orange as the other
        // notifications is used.
        val color = try {
            Color.parseColor(event.optString("ui_color", "#f97316"))
        } catch (_: Exception) {
            Color.rgb(249, 115, 22)
        }
        val builder = Notification.Builder(context, "lmx_v2_$channelId")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setColor(color)
            .setContentTitle(event.optString("title", "Oznámení"))
            .setContentText(event.optString("body"))
            .setStyle(Notification.BigTextStyle().bigText(event.optString("body")))
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(
                Notification.Builder(context, "lmx_v2_$channelId")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("LMX Control")
                    .setContentText("Nové interní upozornění")
                    .build()
            )
            .setContentIntent(choicePendingIntent(openIntent, context, id, null))
            .setCategory(
                if (event.optInt("priority") == 0) Notification.CATEGORY_ALARM
                else Notification.CATEGORY_MESSAGE
            )
        // isNull is true both for a missing key and for JSON null, so buttons appear only when
        // action_id has a value.
        if (!event.isNull("action_id")) {
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    "Ano",
                    choicePendingIntent(openIntent, context, id, "yes")
                ).build()
            )
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    "Ne",
                    choicePendingIntent(openIntent, context, id, "no")
                ).build()
            )
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Reusing the event's id replaces any wakeup or earlier post for the same event.
        manager.notify(notificationId(id), builder.build())
    }

    private fun choicePendingIntent(
        baseIntent: Intent,
        context: Context,
        eventId: Long,
        choice: String?
    ): PendingIntent {
        // Copies the base intent so a choice extra added here does not leak into the tap intent or
        // the other button.
        val intent = Intent(baseIntent)
        if (choice != null) intent.putExtra("choice", choice)
        // Extras are not part of PendingIntent identity, so the suffix keeps the tap, Yes and No
        // intents apart.
        val suffix = when (choice) {
            "yes" -> 1
            "no" -> 2
            else -> 0
        }
        // Example: event 123456 gives 23456 * 4 = 93824 for the tap, 93825 for Yes and 93826 for
        // No.
        val requestCode = (eventId % 100000).toInt() * 4 + suffix
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
