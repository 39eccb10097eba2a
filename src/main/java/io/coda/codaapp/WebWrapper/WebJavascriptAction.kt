/*
 * Messages sent from native code into the page's JavaScript. Each subclass fixes a function name
 * and supplies extra arguments, and runInWebview hands the quoted name plus those arguments to
 * runFunction, which targets window.onReceiveMobileWrapperMessage. Boolean replies travel as bare
 * true or false literals. TrackEvent quotes the event name and sends its payload as a JSON object
 * literal.
 */
package io.coda.codaapp.WebWrapper

import android.webkit.WebView
import io.coda.common.Services.Event
import io.coda.common.Utils.runFunction
import org.json.JSONObject

sealed class WebJavascriptAction(val functionName: String) {
    open val additionalArgs: Array<String> = arrayOf()

    open fun runInWebview(webView : WebView) {
        // Only the function name is wrapped in single quotes; additionalArgs are spliced in
        // unchanged, so each must already be valid JavaScript source.
        val args = arrayOf("'${functionName}'", *additionalArgs)
        webView.runFunction("window.onReceiveMobileWrapperMessage", *args)
    }

    class BackButtonPressed : WebJavascriptAction(functionName = "backButtonPressed")
    class DarkModeQuery : WebJavascriptAction(functionName = "darkModeQuery")
    class ShouldPromptForNotificationsResult(val shouldPrompt: Boolean) : WebJavascriptAction(functionName = "promptForPushNotifications") {
        override val additionalArgs = arrayOf(shouldPrompt.toString())
    }

    class StartLogoutResult : WebJavascriptAction(functionName = "logoutFromApp")
    class GetNotificationEnableDisableStatusResult(val enabled: Boolean) : WebJavascriptAction(functionName = "getNotificationEnableDisableStatusActionResult") {
        override val additionalArgs = arrayOf(enabled.toString())
    }

    class TrackEvent(val event: Event) : WebJavascriptAction(functionName = "trackEvent") {
        /**
         * This is a getter rather than a stored array, so the payload is serialized on every run;
         * a null payload becomes an empty object {}.
         */
        override val additionalArgs get() : Array<String> {
            val payload = JSONObject(event.payload() ?: mapOf<String, Any>()).toString()
            return arrayOf("'${event.name}'", payload)
        }
    }
}
