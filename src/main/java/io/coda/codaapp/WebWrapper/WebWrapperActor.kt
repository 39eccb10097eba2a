/*
 * Actor that turns WebWrapperAction requests into WebWrapperResult states and delegate calls.
 * Callbacks from CodaNotificationManager for the notification, prompt and logout requests write a
 * reply into the shared OutstandingResults and then publish with sendResult. Those replies stay
 * set until a ProcessedActionResultsFromActor action clears them. Navigation requests inside the
 * session host become a targetUrl in a result, while other requests go to the optional delegate.
 * Every delegate call is skipped while the delegate is null.
 */
package io.coda.codaapp.WebWrapper

import android.net.Uri
import io.coda.codaapp.CodaNotificationManager
import io.coda.codaapp.Session.SessionProvider
import io.coda.pods.PodActor

class WebWrapperActor(val sessionProvider: SessionProvider, val notificationManager: CodaNotificationManager) : PodActor<WebWrapperAction, WebWrapperResult>() {

    var showingExamples = false
    private var fullscreen = false
    var delegate : WebWrapperDelegate? = null
    /**
     * Shared mutable reply slots; the callbacks below fill them, and only
     * ProcessedActionResultsFromActor resets them.
     */
    private var actionResult = OutstandingResults(notificationPromptResult = null, notificationStateResult = null, startLogoutResult = null)

    private var darkModeState = DarkModeState.Off

    /**
     * Built at construction from the provider's host, with no target URL and with fullscreen and
     * dark mode both off.
     */
    override val initialResult = WebWrapperResult(
        host = sessionProvider.host,
        targetUrl = null,
        actionResult = actionResult,
        fullscreen = false,
        darkModeState = DarkModeState.Off
    )

    override fun perform(action: WebWrapperAction) {
        when (action) {
            is WebWrapperAction.AcceptPushNotifications -> {
                notificationManager.userAcceptedNotifications()
                // After acceptance is recorded, the user is sent to the settings panel only if app
                // notifications are still disabled at system level.
                if (!notificationManager.areAppNotificationsEnabled()) {
                    delegate?.openAppNotificationSettingsPanel()
                }
            }
            is WebWrapperAction.DeclinePushNotifications -> notificationManager.userDeclinedNotifications()
            is WebWrapperAction.Dismissed -> if (action.closeApp) { closeApp() } else { dismissToSplashScreen() }
            is WebWrapperAction.EnableDisableNotification -> notificationManager.setNotificationState(action.enabled) { enabled ->
                if (action.enabled && !notificationManager.areAppNotificationsEnabled()) {
                    // This runs only when enabling while app notifications are off; disabling
                    // never opens settings.
                    delegate?.openAppNotificationSettingsPanel()
                }

                // Reports the enabled flag that the manager's callback passes back, not the value
                // that was requested.
                actionResult.notificationStateResult = WebJavascriptAction.GetNotificationEnableDisableStatusResult(enabled)
                sendResult()
            }
            is WebWrapperAction.FullscreenToggled -> {
                fullscreen = action.fullscreen
                sendResult()
            }
            is WebWrapperAction.GetNotificationEnableDisableStatus -> notificationManager.areNotificationsEnabled { enabled ->
                actionResult.notificationStateResult = WebJavascriptAction.GetNotificationEnableDisableStatusResult(enabled)
                sendResult()
            }
            is WebWrapperAction.LoadDocs -> sendResult(sessionProvider.host.url(path="/docs"))
            is WebWrapperAction.LogWarn -> sessionProvider.logWarn(action.message)
            is WebWrapperAction.PerformLogin -> delegate?.performThirdPartyLogin(action.url)
            is WebWrapperAction.ProcessedActionResultsFromActor -> {
                // After this, the next result carries no pending replies.
                actionResult.notificationStateResult = null
                actionResult.notificationPromptResult = null
                actionResult.startLogoutResult = null
            }
            is WebWrapperAction.RequestLocationPermissions -> delegate?.requestLocationPermissions(action.callback)
            is WebWrapperAction.ShouldPromptForPushNotifications -> notificationManager.shouldPromptForNotifications { shouldPrompt ->
                actionResult.notificationPromptResult = WebJavascriptAction.ShouldPromptForNotificationsResult(shouldPrompt)
                sendResult()
            }
            is WebWrapperAction.ShowFileChooser -> delegate?.showFileChooser(action.params, action.callback)
            is WebWrapperAction.StartLogout -> notificationManager.onLogout {
                actionResult.startLogoutResult = WebJavascriptAction.StartLogoutResult()
                sendResult()
            }
            is WebWrapperAction.SwitchEnvironments -> delegate?.showSwitcher()
            is WebWrapperAction.UrlLoaded -> {
                // Records the loaded URL on the session and republishes state with no target URL.
                sessionProvider.recentUrl = action.url
                sendResult()
            }
            is WebWrapperAction.UrlRequested -> {
                val host = sessionProvider.host

                // host.contains picks the route: a URL on the session host is published as
                // targetUrl, and any other goes to showUrl, or is dropped when no delegate is set.
                if (host.contains(action.url)) {
                    sendResult(url = action.url)
                } else {
                    delegate?.showUrl(action.url)
                }
            }
            is WebWrapperAction.SelectDarkModeState -> {
                darkModeState = action.darkModeState
                sendResult()
            }
        }
    }

    private fun closeApp() {
        delegate?.closeApp()
    }

    private fun dismissToSplashScreen() {
        // Fullscreen is reset and published before the delegate switches screens.
        fullscreen = false
        sendResult()
        delegate?.showHomeScreen()
    }

    /**
     * Publishes a snapshot of the current actor state. url defaults to null, so only LoadDocs and
     * in-host UrlRequested publish a target.
     */
    private fun sendResult(url: Uri? = null) {
         send(WebWrapperResult(
            host = sessionProvider.host,
            targetUrl = url,
            fullscreen = fullscreen,
            actionResult = actionResult,
            darkModeState = darkModeState
        ))
    }
}
