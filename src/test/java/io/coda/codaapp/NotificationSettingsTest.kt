/*
 * Tests the notification messages the page posts to the app for a user signed in with session-1 on
 * coda.io. Each test first calls open, which issues device tokens, stores the session, launches
 * the app and waits for the web wrapper and its push token. Then ask sends one JSON message and
 * returns the script the app answered with. The assertions compare those scripts with the token
 * list the backend keeps for session-1.
 */
package io.coda.codaapp

import android.app.NotificationManager
import android.provider.Settings
import io.coda.codaapp.Session.CodaHost
import io.coda.codaapp.Session.StandardSessionProvider
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.PlayServices

/** The page's notification settings, for a signed-in user, against the stand-in backend. */
class NotificationSettingsTest : AppTest() {
    /**
     * Tokens by Firebase app name as issued in open: "[DEFAULT]" for the default app and "staging"
     * for the staging host; an empty map when open runs without tokens.
     */
    private lateinit var tokens: Map<String, String>
    private lateinit var token: String
    /**
     * A getter, so each use rereads the backend's current list; orEmpty makes a session with no
     * entry compare equal to an empty list.
     */
    private val registered get() = BackendServer.host("coda.io").notificationTokens["session-1"].orEmpty()

    private fun ask(message: String): String? {
        postFromPage(message)
        waitForRequests()
        return lastScript
    }

    /** A signed-in user in the web wrapper; the device's Play services give tokens or none. */
    private fun open(withTokens: Boolean = true) {
        tokens = if (withTokens) PlayServices.issueTokens(RuntimeEnvironment.getApplication()) else emptyMap()
        token = tokens["[DEFAULT]"].orEmpty()
        storeSession("session-1")
        launch()
        waitFor { currentFragment is WebWrapperView }
        // Waits only when tokens were issued, since otherwise there is no push token to wait for.
        if (withTokens) waitForPushToken(token)
        waitForRequests()
    }

    @Test
    fun promptAcceptStatusDisable() {
        open()
        assertEquals("window.onReceiveMobileWrapperMessage('promptForPushNotifications', true);",
            ask("""{"name":"shouldPromptForPushNotifications"}"""))
        // Asked again at once, the page is told not to prompt; promptStopsAfterTooManyDeclines
        // allows another prompt by moving PromptTimePrefKey back by GapBetweenPromptsMillis.
        assertEquals("window.onReceiveMobileWrapperMessage('promptForPushNotifications', false);",
            ask("""{"name":"shouldPromptForPushNotifications"}"""))

        ask("""{"name":"acceptPushNotifications"}""")
        assertEquals(listOf(token), registered)
        assertEquals("window.onReceiveMobileWrapperMessage('getNotificationEnableDisableStatusActionResult', true);",
            ask("""{"name":"getNotificationEnableDisableStatus"}"""))

        // Disabling answers with status false and removes the token from the backend; enabling
        // registers it again as the only entry.
        assertEquals("window.onReceiveMobileWrapperMessage('getNotificationEnableDisableStatusActionResult', false);",
            ask("""{"name":"enableDisableNotification","enable":false}"""))
        assertEquals(emptyList<String>(), registered)
        ask("""{"name":"enableDisableNotification","enable":true}""")
        assertEquals(listOf(token), registered)
    }

    @Test
    fun acceptWithNotificationsOffOpensTheSettingsPanel() {
        open()
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        ask("""{"name":"acceptPushNotifications"}""")
        assertEquals(listOf(token), registered)
        // Even with system notifications off, accepting registers the token, and the app also
        // opens its notification settings screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun logoutRemovesTheToken() {
        open()
        ask("""{"name":"acceptPushNotifications"}""")
        assertEquals("window.onReceiveMobileWrapperMessage('logoutFromApp');", ask("""{"name":"startLogout"}"""))
        assertEquals(emptyList<String>(), registered)
        assertTrue(notificationPrefs.all.isEmpty())
    }

    @Test
    fun promptStopsAfterTooManyDeclines() {
        open()
        val prefs = notificationPrefs
        // Each round moves the last prompt time back by the full gap, so only the decline count
        // can refuse. With MaxPromptCount at n, n+1 prompts are answered true and declined. The
        // next one, with the gap passed again, gets false.
        repeat(MaxPromptCount + 1) {
            prefs.edit().putLong(PromptTimePrefKey, System.currentTimeMillis() - GapBetweenPromptsMillis).commit()
            assertEquals("window.onReceiveMobileWrapperMessage('promptForPushNotifications', true);",
                ask("""{"name":"shouldPromptForPushNotifications"}"""))
            ask("""{"name":"declinePushNotifications"}""")
        }
        prefs.edit().putLong(PromptTimePrefKey, System.currentTimeMillis() - GapBetweenPromptsMillis).commit()
        assertEquals("window.onReceiveMobileWrapperMessage('promptForPushNotifications', false);",
            ask("""{"name":"shouldPromptForPushNotifications"}"""))
    }

    @Test
    fun hostChangeRegistersThatHostsToken() {
        open()
        // The session is stored for staging.coda.io before the switch; after it, the staging
        // Firebase app's token, not the default one, must reach staging's backend under session-1.
        storeSession("session-1", "staging.coda.io")
        StandardSessionProvider.shared.changeHost(CodaHost.Staging)
        waitForPushToken(tokens.getValue("staging"))
        waitForRequests()
        assertEquals(listOf(tokens.getValue("staging")),
            BackendServer.host("staging.coda.io").notificationTokens["session-1"])
    }

    @Test
    fun withoutATokenNothingIsRegistered() {
        open(withTokens = false)
        assertEquals("window.onReceiveMobileWrapperMessage('promptForPushNotifications', true);",
            ask("""{"name":"shouldPromptForPushNotifications"}"""))
        ask("""{"name":"acceptPushNotifications"}""")
        // Without a token, accepting registers nothing and enabling answers false, yet logout
        // still answers logoutFromApp.
        assertEquals("window.onReceiveMobileWrapperMessage('getNotificationEnableDisableStatusActionResult', false);",
            ask("""{"name":"enableDisableNotification","enable":true}"""))
        assertEquals("window.onReceiveMobileWrapperMessage('logoutFromApp');", ask("""{"name":"startLogout"}"""))
        assertEquals(emptyList<String>(), registered)
    }
}
