/*
 * Turns incoming Firebase data messages into grouped notifications: each message posts one child
 * notification and one group summary keyed by its docId, and both open MainActivity, with a URL
 * when one is given. Notification ids come from two counters kept in SharedPreferences. Child
 * notifications take increasing ids starting at 10000. Each docId keeps one summary id, assigned
 * from 0 and stored for that document, so later messages replace the same summary. Token refreshes
 * are forwarded to the shared notification manager.
 */
package io.coda.codaapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.coda.common.Utils.doEdit

internal const val StartingDocSummaryId = 0

internal val MessagingServiceTag = MessagingService::class.java.simpleName

internal const val StartingNotificationId = 10000

internal const val NotificationIdCounterKey = "NotificationIdCounter"

internal const val DocSummaryIdCounterKey = "DocSummaryIdCounter"

class MessagingService : FirebaseMessagingService() {

    private var prefs: SharedPreferences? = null
    /**
     * Next child notification id; loaded from prefs in onCreate and written back each time one is
     * taken.
     */
    private var notificationCounter = StartingNotificationId
    private var docSummaryNotificationCounter = StartingDocSummaryId

    override fun onCreate() {
        super.onCreate()
        prefs = applicationContext.getSharedPreferences(
            packageName + ".MessagingService", Context.MODE_PRIVATE)
        notificationCounter = prefs?.getInt(NotificationIdCounterKey, StartingNotificationId) ?: StartingNotificationId
        docSummaryNotificationCounter = prefs?.getInt(DocSummaryIdCounterKey, StartingDocSummaryId)
            ?: StartingDocSummaryId
    }

    /**
     * Each read returns the current counter and advances it, for example 10000 and then 10001, so
     * each child notification gets its own id.
     */
    private val notificationId: Int
        get() {
            val id = notificationCounter
            notificationCounter = id + 1
            // Persist the next free id so it survives restarts
            prefs?.doEdit { it.putInt(NotificationIdCounterKey, notificationCounter) }
            return id
        }

    /**
     * Looks up the summary id stored for this docId, where -1 means none. A new docId takes the
     * next counter value, and the mapping and the counter are saved in one edit. For example, the
     * first document gets 0, the second gets 1, and a repeat of the first gets 0 again.
     */
    private fun getDocSummaryNotificationId(docId: String): Int {
        val key = "DocIdKeyPrefix-d-$docId"
        var notificationId = prefs?.getInt(key, -1) ?: -1
        if (notificationId == -1) {
            notificationId = docSummaryNotificationCounter ++
            prefs?.doEdit {
                it.putInt(key, notificationId)
                it.putInt(DocSummaryIdCounterKey, docSummaryNotificationCounter)
            }
        }
        return notificationId
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(MessagingServiceTag, "From: ${remoteMessage.from}")
        val data = remoteMessage.data
        // Missing fields become empty strings; only urlToOpen stays nullable, and null selects the
        // plain launch intent in showNotification.
        val body = data["body"] ?: ""
        val title = data["title"] ?: ""
        val subtitle = data["subtitle"] ?: ""
        val docId = data["docId"] ?: ""
        showNotification(title, subtitle, body, docId, data["urlToOpen"])
    }

    override fun onNewToken(token: String) {
        CodaNotificationManagerImpl.shared.onProdTokenChanged()
    }

    private fun showNotification(
        title: String,
        subtitle: String,
        body: String,
        docId: String,
        urlToOpen: String? = null
    ) {
        val intent = if (urlToOpen == null) Intent(this, MainActivity::class.java)
            else Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen), this, MainActivity::class.java)
        // Notifications with the same target, and a child and its summary, share this intent, so it
        // stays usable after a tap.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        // The child and the summary share one channel. On Oreo and later it is created before
        // posting, and creating a channel that already exists does not duplicate it.
        val channelId = "default channel id"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setColor(ContextCompat.getColor(this, R.color.codaRed_sixHundred))
            .setSmallIcon(R.drawable.ic_codamark)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$subtitle\n$body"))
            .setAutoCancel(true)
            .setGroup(docId)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                getString(R.string.human_readable_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The summary has the same group and title but no text; setGroupSummary lets the system
        // bundle this document's child notifications under it.
        val summaryBuilder = NotificationCompat.Builder(this, channelId)
            .setColor(ContextCompat.getColor(this, R.color.codaRed_sixHundred))
            .setSmallIcon(R.drawable.ic_codamark)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setGroup(docId)
            .setSound(defaultSoundUri)
            .setGroupSummary(true)
            .setContentIntent(pendingIntent)


        // The child is posted first, then the summary, whose fixed per-document id replaces any
        // earlier summary for that docId.
        notificationManager.notify(notificationId, notificationBuilder.build())
        notificationManager.notify(getDocSummaryNotificationId(docId), summaryBuilder.build())

    }
}
