/*
 * Defines a closed set of analytics events, each with a fixed name and a payload map that
 * payload() builds on demand. Only AppLaunched fills its payload, combining device data from Build
 * and getDeviceName with the app version passed to its constructor.
 */
package io.coda.common.Services

import android.os.Build
import java.util.Locale

sealed class Event(val name: String) {
    class AppLaunched(
        private val versionName: String,
        private val versionCode: Int
    ) : Event("appLaunched") {
        override fun payload(): Map<String, Any> {
            return mapOf(
                "model" to getDeviceName(),
                "systemName" to "Android",
                "systemVersion" to Build.VERSION.RELEASE,
                "appVersion" to versionName,
                "buildNumber" to versionCode
            )
        }
    }
    class NotificationOpened() : Event("notificationOpened") {
        override fun payload(): Map<String, Any> {
            TODO("not implemented")
        }
    }
    class NotificationApproved() : Event("notificationApproved") {
        override fun payload(): Map<String, Any> {
            TODO("not implemented")
        }
    }
    class IntroVideoViewed() : Event("introVideoViewed") {
        override fun payload(): Map<String, Any> {
            TODO("not implemented")
        }
    }

    abstract fun payload(): Map<String, Any>

    companion object {
        // Avoids repeating the maker when the model already starts with it, compared
        // case-insensitively: manufacturer "acme" with model "acme X1" gives "Acme X1", while
        // model "Phone 2" gives "Acme Phone 2".
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
                model.capitalize()
            } else {
                manufacturer.capitalize() + " " + model
            }
        }
    }
}
