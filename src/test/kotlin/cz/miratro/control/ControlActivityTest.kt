/*
 * Robolectric tests that call ControlActivity's LmxControl bridge as the page would and read the
 * results from shadows: the URL the WebView last loaded, the last permission request, the
 * notification channels and the posted notifications. page() launches the activity and takes the
 * bridge object that onCreate registered. Tests feed notifyNew JSON arrays built by event() and
 * check shown(), which sorts notifications by title so the checks do not depend on posting order.
 * The permission is granted on the shadow application before launch, so the activity finds it
 * already allowed.
 */
package cz.miratro.control

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val base = BuildConfig.LMX_BASE_URL

    /**
     * setup() runs create, start and resume, so the page is loaded and any permission request is
     * made before the controller returns.
     */
    private fun launch(intent: Intent = Intent(app, ControlActivity::class.java)): ActivityController<ControlActivity> =
        Robolectric.buildActivity(ControlActivity::class.java, intent).setup()

    private fun web(controller: ActivityController<ControlActivity>) =
        shadowOf(controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)

    /** The page's LmxControl interface, with the permission granted as a user tapping Allow. */
    private fun page(granted: Boolean = true): ControlActivity.LmxControl {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return web(launch()).getJavascriptInterface("LmxControl") as ControlActivity.LmxControl
    }

    /**
     * extra goes in before the closing brace and must start with a comma, e.g. event(50,
     * ",\"action_id\":5") ends with "body":"B50","action_id":5}.
     */
    private fun event(id: Long, extra: String = "") = """{"id":$id,"seen":0,"title":"T$id","body":"B$id"$extra}"""

    private fun shown() = shadowOf(manager).allNotifications.sortedBy { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun opensTheWebAppOnTheWidgetsPageAndOnANotificationsEvent() {
        assertEquals(base, web(launch()).lastLoadedUrl)
        val controller = launch(Intent(app, ControlActivity::class.java).putExtra("nav_page", "overview"))
        assertEquals("$base?nav_page=overview", web(controller).lastLoadedUrl)
        // newIntent goes through onNewIntent, so the reload carries only the new intent's extras,
        // in the fixed order nav_page, event_id, choice.
        controller.newIntent(Intent(app, ControlActivity::class.java).putExtra("event_id", 123456L).putExtra("choice", "yes"))
        assertEquals("$base?event_id=123456&choice=yes", web(controller).lastLoadedUrl)
    }

    @Test
    fun asksForTheNotificationPermissionOnlyWhileItIsMissing() {
        val asked = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The second launch finds the permission granted and makes no request, so the shadow
        // reports null.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun createsTheSixChannels() {
        launch()
        val channels = shadowOf(manager).notificationChannels.associateBy { it.id }
        assertEquals(
            listOf("reservations", "finance", "workshop", "operations", "system", "info").map { "lmx_v2_$it" }.toSet(),
            channels.keys
        )
        assertEquals("Akce a rezervace", channels.getValue("lmx_v2_reservations").name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channels.getValue("lmx_v2_system").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channels.getValue("lmx_v2_info").importance)
    }

    @Test
    fun newEventsArePostedAfterTheFirstBatchSetsTheCursor() {
        val page = page()
        // The first batch only sets the cursor to id 10 and posts nothing. The next batch repeats
        // 10, which is not above the cursor, so only T11 is expected.
        page.notifyNew("[${event(10)}]")
        assertTrue(shown().isEmpty())
        page.notifyNew("[${event(10)},${event(11)}]")
        assertEquals(listOf("T11"), shown().map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun cursorsBackfillDeduplicationAndTheTwelveHighestCut() {
        val page = page()
        page.notifyNew("""[${event(50, ""","action_id":5""")}]""")
        // 20 unread ids with one repeated: the 12 highest, each once.
        val batch = ((51L..70L).map { event(it) } + event(70)).joinToString(",", "[", "]")
        page.notifyNew(batch)
        assertEquals((59L..70L).map { "T$it" }, shown().map { it.extras.getString(Notification.EXTRA_TITLE) })
        // Sending the same batch again adds nothing, because every id is now at or below the
        // cursor.
        page.notifyNew(batch)
        assertEquals(12, shown().size)
        // Seen and below the event cursor, but above the action cursor.
        page.notifyNew("""[{"id":40,"seen":1,"title":"Backfill","action_id":6},{"id":41,"seen":1,"action_id":5}]""")
        // Only id 40 is posted. Its action_id 6 is above the action cursor that the first batch
        // set to 5, while id 41's action_id 5 is not.
        assertEquals(13, shown().size)
        assertTrue(shown().any { it.extras.getString(Notification.EXTRA_TITLE) == "Backfill" })
    }

    @Test
    fun withoutThePermissionNothingIsPostedAndTheCursorWaits() {
        val page = page(granted = false)
        page.notifyNew("[${event(1)}]")
        page.notifyNew("[${event(2)}]")
        assertTrue(shown().isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Neither earlier batch posted and the cursor did not pass id 2, so id 2 now gives exactly
        // one notification.
        page.notifyNew("[${event(2)}]")
        assertEquals(1, shown().size)
    }

    @Test
    fun anEventsNotificationOpensTheAppOnItsEventAndChoice() {
        val page = page()
        page.notifyNew("[]")
        page.notifyNew(
            "[${event(123456, ""","profile_key":"finance","ui_color":"#2563eb","priority":0,"action_id":0""")}," +
                "${event(7, ""","profile_key":"unknown","ui_color":"nonsense","priority":2""")}]"
        )
        // shown() sorts titles as text, so T123456 comes before T7.
        val (open, other) = shown()
        assertEquals("lmx_v2_finance", open.channelId)
        assertEquals("B123456", open.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Color.parseColor("#2563eb"), open.color)
        assertEquals(Notification.CATEGORY_ALARM, open.category)
        assertEquals(listOf("Ano", "Ne"), open.actions.map { it.title })
        val tap = shadowOf(open.contentIntent).savedIntent
        assertEquals(ControlActivity::class.java.name, tap.component!!.className)
        assertEquals(123456L, tap.getLongExtra("event_id", 0))
        // A tap carries the event id but no choice. The second action, Ne, carries choice no.
        assertNull(tap.getStringExtra("choice"))
        assertEquals("no", shadowOf(open.actions[1].actionIntent).savedIntent.getStringExtra("choice"))

        // An unknown profile_key, an unparsable ui_color and priority 2 give the system channel, a
        // fallback colour, the message category and no actions.
        assertEquals("lmx_v2_system", other.channelId)
        assertEquals(Color.rgb(249, 115, 22), other.color)
        assertEquals(Notification.CATEGORY_MESSAGE, other.category)
        assertNull(other.actions)
    }

    @Test
    fun aWakeupReplacesTheEventsNotification() {
        val page = page()
        page.notifyNew("[]")
        page.notifyNew("[${event(42)}]")
        page.postWakeup(42)
        // single() shows the wakeup took the place of the event's notification rather than adding
        // a second one.
        val wakeup = shadowOf(manager).allNotifications.single()
        assertEquals("LMX Control · Nové upozornění", wakeup.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(42L, shadowOf(wakeup.contentIntent).savedIntent.getLongExtra("event_id", 0))
        assertTrue(page.activeInAndroid(42))
        assertFalse(page.activeInAndroid(43))
    }

    @Test
    fun diagnosticsReportTheFirstBlocker() {
        // Only the first failing check is reported. Later in this test, app-wide disabling wins
        // over the switched-off channel that is still left in place.
        assertEquals("Android nepovolil oprávnění k oznámením.", page(granted = false).diagnosticText())
        val page = page()
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        assertEquals("Android omezuje oznámení režimem Nerušit.", page.diagnosticText())
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        assertTrue(page.diagnosticText().startsWith("Aplikace a systémový kanál povoleny."))
        manager.createNotificationChannel(NotificationChannel("lmx_v2_system", "off", NotificationManager.IMPORTANCE_NONE))
        assertEquals("Systémový kanál je vypnutý. V nastavení Androidu jej povolte.", page.diagnosticText())
        shadowOf(manager).setNotificationsEnabled(false)
        assertEquals("Vypnutá oznámení celé aplikace.", page.diagnosticText())
    }

    @Test
    fun theLocalTestIsTrueOnlyWhenTheAppAndChannelAllowIt() {
        val page = page()
        assertTrue(page.postLocalTest())
        assertEquals("lmx_v2_system", shadowOf(manager).allNotifications.single().channelId)
        shadowOf(manager).setNotificationsEnabled(false)
        assertFalse(page.postLocalTest())
    }
}
