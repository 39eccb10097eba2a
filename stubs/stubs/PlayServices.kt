package stubs

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Stand-in for Google Play services' part on a device, which can't be had here: it issues the FCM
 * token of each Firebase app and leaves it in firebase-iid's own token store, as Play services'
 * answer would, so the app's FirebaseInstanceId.getInstanceId() gets it. The tests and the README's
 * start command call it before the app starts.
 */
object PlayServices {
    /**
     * Issues a new token for the app's default Firebase app and its named ones (dev, staging,
     * head), read from the same resources the app builds them from; returns them by app name.
     */
    fun issueTokens(context: Context): Map<String, String> {
        File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        val apps = mapOf("[DEFAULT]" to "google_app_id") +
            listOf("dev", "staging", "head").associateWith { "${it}_fcm_app_id" }
        return apps.mapValues { (name, resource) ->
            issueToken(context, name, context.getString(context.resources.getIdentifier(resource, "string", context.packageName)))
        }
    }

    /** Leaves a new token for the Firebase app of this name and application id ("1:sender:android:..."). */
    fun issueToken(context: Context, name: String, applicationId: String): String {
        val subtype = if (name == "[DEFAULT]") "" else encode(name) + "+" + encode(applicationId)
        val sender = applicationId.split(":")[1]
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        val token = "fcm-" + UUID.randomUUID()
        val entry = JSONObject().put("token", token).put("appVersion", appVersion)
            .put("timestamp", System.currentTimeMillis())
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("$subtype|T|$sender|*", entry.toString()).commit()
        return token
    }

    private fun encode(text: String) =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
