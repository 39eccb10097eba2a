/*
 * Requests handled by WebWrapperActor.perform, which matches every case in one when. Variants that
 * carry callbacks, such as RequestLocationPermissions and ShowFileChooser, pass them on to the
 * delegate so it can answer through them.
 */
package io.coda.codaapp.WebWrapper

import android.net.Uri
import android.webkit.WebChromeClient

sealed class WebWrapperAction {
    class AcceptPushNotifications : WebWrapperAction()
    class DeclinePushNotifications : WebWrapperAction()
    /**
     * When closeApp is true, the delegate's closeApp is called. The default false resets
     * fullscreen, publishes a result and shows the home screen.
     */
    class Dismissed (val closeApp: Boolean = false): WebWrapperAction()
    class EnableDisableNotification (val enabled: Boolean): WebWrapperAction()
    class FullscreenToggled(val fullscreen: Boolean) : WebWrapperAction()
    class GetNotificationEnableDisableStatus : WebWrapperAction()
    class LoadDocs : WebWrapperAction()
    class LogWarn(val message: String): WebWrapperAction()
    class PerformLogin(val url: Uri) : WebWrapperAction()
    /**
     * Clears all three pending replies held in OutstandingResults.
     */
    class ProcessedActionResultsFromActor: WebWrapperAction()
    class RequestLocationPermissions(val callback: (Int) -> Unit) : WebWrapperAction()
    class ShouldPromptForPushNotifications : WebWrapperAction()
    class ShowFileChooser(val params: WebChromeClient.FileChooserParams, val callback: (Array<Uri>) -> Unit) : WebWrapperAction()
    class StartLogout: WebWrapperAction()
    class SwitchEnvironments: WebWrapperAction()
    class UrlLoaded(val url: Uri) : WebWrapperAction()
    /**
     * Only URLs within the current host are published as targetUrl; any other URL goes to the
     * delegate's showUrl.
     */
    class UrlRequested(val url: Uri) : WebWrapperAction()
    class SelectDarkModeState(val darkModeState: DarkModeState) : WebWrapperAction()
}
