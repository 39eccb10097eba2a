/*
 * Decodes JSON messages from the page's JavaScript into a sealed set of typed commands. from
 * parses the text, switches on the "name" field and reads extra fields only for the sign-in,
 * enable/disable and dark mode commands. An unrecognised name becomes Unknown instead of failing,
 * so new page commands do not break parsing. Malformed JSON or a missing required field still
 * makes JSONObject throw JSONException out of from.
 */
package io.coda.codaapp.WebWrapper

import android.net.Uri
import org.json.JSONObject

sealed class WrapperJavascriptAction {
    /**
     * Keeps the unmatched name so callers can see which command was not recognised.
     */
    class Unknown(val name: String) : WrapperJavascriptAction()

    class ShowFullscreen() : WrapperJavascriptAction()

    class HideFullscreen() : WrapperJavascriptAction()

    class ShowHomeScreen() : WrapperJavascriptAction()

    class ShouldPromptForPushNotifications() : WrapperJavascriptAction()

    class AcceptPushNotifications() : WrapperJavascriptAction()

    /**
     * The URL is taken from the message's "url" string through Uri.parse.
     */
    class SignInWithThirdPartyProvider(val url: Uri) : WrapperJavascriptAction()

    class SwitchEnvironments() : WrapperJavascriptAction()

    class Logout() : WrapperJavascriptAction()

    class StartLogout() : WrapperJavascriptAction()

    class DeclinePushNotifications() : WrapperJavascriptAction()

    class IndexSearchableItems() : WrapperJavascriptAction()

    /**
     * Read from the JSON key "enable", not "enabled"; the same holds for
     * EnableDisableNotification.
     */
    class EnableDisableBackButton(val enabled: Boolean) : WrapperJavascriptAction()


    class EnableDisableNotification(val enabled: Boolean) : WrapperJavascriptAction()

    class GetNotificationEnableDisableStatus() : WrapperJavascriptAction()

    class SelectDarkModeState(val darkModeState: DarkModeState) : WrapperJavascriptAction()

    class AssignLoggerToApp() : WrapperJavascriptAction()


    companion object {
        /**
         * Each call builds a new instance, even for the commands that carry no data.
         */
        fun from(content: String): WrapperJavascriptAction {
            val obj = JSONObject(content)

            // For example, {"name":"enableDisableBackButton","enable":true} yields
            // EnableDisableBackButton(true). {"name":"foo"} yields Unknown("foo").
            return when (obj.getString("name")) {
                "showFullscreen" -> WrapperJavascriptAction.ShowFullscreen()
                "hideFullscreen" -> WrapperJavascriptAction.HideFullscreen()
                "showHomeScreen" -> WrapperJavascriptAction.ShowHomeScreen()
                "signInWithThirdPartyProvider" -> WrapperJavascriptAction.SignInWithThirdPartyProvider(Uri.parse(obj.getString("url")))
                "switchEnvironments" -> WrapperJavascriptAction.SwitchEnvironments()
                "startLogout" -> WrapperJavascriptAction.StartLogout()
                "logout" -> WrapperJavascriptAction.Logout()
                "shouldPromptForPushNotifications" -> WrapperJavascriptAction.ShouldPromptForPushNotifications()
                "acceptPushNotifications" -> WrapperJavascriptAction.AcceptPushNotifications()
                "declinePushNotifications" -> WrapperJavascriptAction.DeclinePushNotifications()
                "indexSearchableItems" -> WrapperJavascriptAction.IndexSearchableItems()
                "enableDisableBackButton" -> WrapperJavascriptAction.EnableDisableBackButton(obj.getBoolean("enable"))
                "enableDisableNotification" -> WrapperJavascriptAction.EnableDisableNotification(obj.getBoolean("enable"))
                "getNotificationEnableDisableStatus" -> WrapperJavascriptAction.GetNotificationEnableDisableStatus()
                "selectDarkModeState" -> {
                    val darkModeStateString = obj.getString("darkModeState")
                    // valueOf needs an exact, case-sensitive match with an enum constant's name.
                    // Any other text, for instance a lowercase spelling, falls back to Off instead
                    // of throwing.
                    val darkModeState = try {
                        DarkModeState.valueOf(darkModeStateString)
                    } catch (e: IllegalArgumentException) {
                        DarkModeState.Off
                    }

                    WrapperJavascriptAction.SelectDarkModeState(darkModeState)
                }
                "assignLoggerToApp" -> WrapperJavascriptAction.AssignLoggerToApp()
                else -> WrapperJavascriptAction.Unknown(obj.getString("name"))
            }

        }
    }
}
