/*
 * Tests the messaging service with a signed-in app. Incoming messages become notifications grouped
 * by docId, with one summary per doc. A tap opens the message's urlToOpen in the running activity,
 * and a new token replaces the one the backend holds for the session.
 */
package io.coda.codaapp

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.PlayServices

class MessagingServiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun message(docId: String, url: String) = RemoteMessage.Builder("sender@fcm")
        .addData("title", "Doc $docId").addData("subtitle", "New comment").addData("body", "Looks good")
        .addData("docId", docId).addData("urlToOpen", url).build()

    /**
     * Uses a session the backend accepts, so launch goes straight to the web wrapper; waiting for
     * requests lets the start-up calls finish first.
     */
    private fun signedIn() {
        storeSession("session-1")
        launch()
        waitFor { currentFragment is WebWrapperView }
        waitForRequests()
    }

    @Test
    fun messagePostsNotificationAndDocSummaryWhoseTapOpensTheUrl() {
        signedIn()
        val service = Robolectric.setupService(MessagingService::class.java)
        service.onMessageReceived(message("doc-1", "https://coda.io/d/doc-1"))
        service.onMessageReceived(message("doc-1", "https://coda.io/d/doc-1#comment"))
        service.onMessageReceived(message("doc-2", "https://coda.io/d/doc-2"))
        val summaries = notifications.allNotifications.filter { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        // Three messages give three child notifications plus one summary for each of the two docs:
        // 3 + 2 = 5.
        assertEquals(5, notifications.allNotifications.size)
        assertEquals(listOf("doc-1", "doc-2"), summaries.map { it.group })
        assertEquals(3, notifications.allNotifications.count { it.group == "doc-1" })

        // A child and its doc's summary share a tap, and each still opens after the other.
        notifications.getNotification(10001).contentIntent.send()
        summaries.first { it.group == "doc-1" }.contentIntent.send()
        val tap = shadowOf(notifications.getNotification(10000).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap carries doc-1's first url, without the #comment of its second message.
        assertEquals(Uri.parse("https://coda.io/d/doc-1"), tap.data)
        openLink(tap)
        assertEquals("https://coda.io/d/doc-1", loadedUrl)
    }

    @Test
    fun newTokenReplacesARegisteredOne() {
        val old = PlayServices.issueTokens(app).getValue("[DEFAULT]")
        signedIn()
        waitForPushToken(old)
        // The token reaches the backend after the page's acceptPushNotifications message.
        postFromPage("""{"name":"acceptPushNotifications"}""")
        waitForRequests()
        // This is the list object the backend keeps for session-1; the wait below polls this same
        // object, so the test relies on it being changed in place.
        val registered = BackendServer.host("coda.io").notificationTokens.getValue("session-1")
        assertEquals(listOf(old), registered)

        val new = PlayServices.issueTokens(app).getValue("[DEFAULT]")
        // onNewToken starts the re-registration by itself; waitFor then polls until the list holds
        // only the new token.
        Robolectric.setupService(MessagingService::class.java).onNewToken(new)
        waitFor { registered == listOf(new) }
        waitForRequests()
        assertEquals(listOf(new), registered)
    }
}
