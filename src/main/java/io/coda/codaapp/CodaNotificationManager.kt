package io.coda.codaapp

import android.content.Context

internal val CodaNotificationManagerTag = CodaNotificationManager::class.java.simpleName

internal const val DEVAPPNAME = "dev"

internal const val STAGINGAPPNAME = "staging"

internal const val HEADAPPNAME = "head"

internal const val PromptTimePrefKey = "PromptTimePrefKey"

/**
 * 2 days = 2 × 24 × 3,600,000 ms = 172,800,000 ms, which is under Int's limit of about 24.8 days.
 */
internal const val GapBetweenPromptsMillis: Int = 172800000 // 2 days

/**
 * Upper bound on how many times the notification prompt is shown.
 */
internal const val MaxPromptCount = 3

internal const val LoginPrefKey = "LoginPrefKey"

/**
 *  The notifications manager API.
 */
interface CodaNotificationManager {
    /**
     * Must be called when login succeeded so that the device is registered with the push token.
     */
    fun onLogin()

    /**
     * Must be called when logout is completed so that the device is deregistered from push token.
     */
    fun onLogout(callback: () -> Unit)

    /**
     * Must be called after the host is changed so that the current token is deregistered on
     * the previous host and registered on the new host.
     */
    fun hostChanged()

    /**
     * Must be called when user declines to enable notifications.
     */
    fun userDeclinedNotifications()

    /**
     * Must be called when user accepts to enable notifications.
     */
    fun userAcceptedNotifications()

    /**
     * Used by the UI to know whether the user should be prompted to enable notifications.
     */
    fun shouldPromptForNotifications(callback: (Boolean) -> Unit)

    /**
     * Result callback for queries asking whether notifications are enabled for the app.
     */
    fun areNotificationsEnabled(callback: (Boolean) -> Unit)

    /**
     * Synchronous check whether notifications are enabled for the app.
     */
    fun areAppNotificationsEnabled(): Boolean

    /**
     * Sets the device notification state by either registering or
     * deregistering to the notifications service.
     * @param enable : true for enable, false for disable
     */
    fun setNotificationState(enable: Boolean, callback: (Boolean) -> Unit)

    /**
     * Must be called when the Firebase instance generates a new token.
     */
    fun onProdTokenChanged()


    /**
     * Gives the manager the Context it works with; MainActivity calls the matching AppServices
     * methods from onCreate.
     */
    fun initialize(context: Context)

    /**
     * Counterpart of initialize, paired with it across the component's lifetime.
     */
    fun cleanup()
}
