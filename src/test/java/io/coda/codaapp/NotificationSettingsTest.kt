package io.coda.codaapp

import android.app.NotificationManager
import android.provider.Settings
import android.webkit.CookieManager
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.PlayServices

/** The page's notification settings, for a signed-in user, against the stand-in backend. */
class NotificationSettingsTest : AppTest() {
    private lateinit var token: String
    private val registered get() = BackendServer.host("coda.io").notificationTokens["session-1"].orEmpty()
    private val lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

    private fun ask(message: String): String? {
        postFromPage(message)
        waitForRequests()
        return lastScript
    }

    @Before
    fun signedIn() {
        token = PlayServices.issueTokens(RuntimeEnvironment.getApplication()).getValue("[DEFAULT]")
        BackendServer.host("coda.io").sessions.add("session-1")
        CookieManager.getInstance().setCookie("https://coda.io", "auth_session=session-1")
        launch()
        waitFor { currentFragment is WebWrapperView }
        waitForRequests()
    }

    @Test
    fun promptAcceptStatusDisable() {
        assertEquals("window.onReceiveMobileWrapperMessage('promptForPushNotifications', true);",
            ask("""{"name":"shouldPromptForPushNotifications"}"""))
        assertEquals("window.onReceiveMobileWrapperMessage('promptForPushNotifications', false);",
            ask("""{"name":"shouldPromptForPushNotifications"}"""))

        ask("""{"name":"acceptPushNotifications"}""")
        assertEquals(listOf(token), registered)
        assertEquals("window.onReceiveMobileWrapperMessage('getNotificationEnableDisableStatusActionResult', true);",
            ask("""{"name":"getNotificationEnableDisableStatus"}"""))

        assertEquals("window.onReceiveMobileWrapperMessage('getNotificationEnableDisableStatusActionResult', false);",
            ask("""{"name":"enableDisableNotification","enable":false}"""))
        assertEquals(emptyList<String>(), registered)
        ask("""{"name":"enableDisableNotification","enable":true}""")
        assertEquals(listOf(token), registered)
    }

    @Test
    fun acceptWithNotificationsOffOpensTheSettingsPanel() {
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        ask("""{"name":"acceptPushNotifications"}""")
        assertEquals(listOf(token), registered)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun logoutRemovesTheToken() {
        ask("""{"name":"acceptPushNotifications"}""")
        assertEquals("window.onReceiveMobileWrapperMessage('logoutFromApp');", ask("""{"name":"startLogout"}"""))
        assertEquals(emptyList<String>(), registered)
        assertTrue(activity.getSharedPreferences("io.coda.codaapp.CodaNotificationManager", 0).all.isEmpty())
    }

    @Test
    fun promptStopsAfterTooManyDeclines() {
        val prefs = activity.getSharedPreferences("io.coda.codaapp.CodaNotificationManager", 0)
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
}
