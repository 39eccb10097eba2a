/*
 * Keeps the signed-in session for one selected host and makes the network calls that depend on it.
 * It tracks the auth and CSRF cookies, the chosen host and the most recent document URL. Cookies
 * live in an injected cookie store and settings in SharedPreferences, both reached through
 * non-null accessors. So _cookieStore, _prefs and _httpClient must be assigned before any session
 * property or request is used. Changing host clears the saved recent URL, which is only written
 * while a session token exists. Requests send commonHeaders and report their outcome to a
 * completion callback.
 */
package io.coda.codaapp.Session

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import io.coda.codaapp.CodaNotificationManager
import io.coda.codaapp.HttpClient
import io.coda.common.Utils.doEdit
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandardSessionProvider : SessionProvider {

    companion object {
        val HostSettingKey = "io.coda.hostSettingKey"
        val RecentUrlKey = "io.coda.recentUrlKey"
        val AuthSessionKey = "auth_session"
        val CookieInfoConsentKey = "cookie_info_consent"
        val CSRFTokenKey = "csrf_token"

        val shared = StandardSessionProvider()
    }

    /**
     * Reading cookieStore while this is null throws a NullPointerException from the !! in the
     * accessor; the same holds for _prefs and _httpClient.
     */
    var _cookieStore: CookieStore? = null
    private val cookieStore: CookieStore get() {
        return _cookieStore!!
    }

    var _prefs: SharedPreferences? = null
    private val prefs: SharedPreferences get() {
        return _prefs!!
    }

    var _httpClient: HttpClient? = null

    private val httpClient: HttpClient get() { return _httpClient!! }

    var _notificationManager: CodaNotificationManager? = null

    /**
     * _httpClient is left in place, so after cleanup any access to cookies or prefs throws until
     * they are assigned again.
     */
    fun cleanup() {
        _cookieStore = null
        _prefs = null
        _notificationManager = null
    }

    /**
     * hostChanged is notified even when newHost equals the current host, though the host setter
     * then writes nothing.
     */
    override fun changeHost(newHost: CodaHost) {
        host = newHost
        notificationManager?.hostChanged()
    }

    override var sessionToken: String?
        get() {
            return cookieStore.getCookie(host, AuthSessionKey)
        } set(v) {
            v?.apply {
                cookieStore.setCookie(host, AuthSessionKey, this, CookieOptions())
            } ?: run {
                cookieStore.removeCookie(host, AuthSessionKey)
            }
        }

    override fun ensureInfoConsent() {
        // The expiration is 1000 * 60 * 60 * 24 * 30 * 6 = 15,552,000,000 ms, six 30-day months.
        cookieStore.setCookie(
            host = null,
            name = CookieInfoConsentKey,
            value = "dismiss",
            options = CookieOptions(expirationInterval = 1000L * 60 * 60 * 24 * 30 * 6)
        )
    }

    val csrfToken: String get() {
        // The first read for a host creates and stores a random UUID, so later reads return that
        // same token until the cookie is gone.
        return cookieStore.getCookie(host, CSRFTokenKey) ?: run {
            val newToken = UUID.randomUUID().toString()
            cookieStore.setCookie(host, CSRFTokenKey, newToken)

            newToken
        }
    }

    override var notificationManager: CodaNotificationManager?
        get() = _notificationManager
        set(value) {
            _notificationManager = value
        }

    override var host: CodaHost
        get() {
            // Falls back to Prod when no domain is stored or fromDomain yields null.
            return storedHost ?: CodaHost.Prod
        }
        private set(value) {
            // Compares against the getter, so with nothing stored, setting Prod writes nothing and
            // keeps recentUrl.
            if (value != host) {
                storedHost = value
                recentUrl = null
            }
        }

    private var storedHost: CodaHost?
        get() {
            return prefs.getString(HostSettingKey, null)?.let {
                return CodaHost.fromDomain(it)
            }
        }
        set(value) {
            prefs.doEdit {
                it.putString(HostSettingKey, value?.domain)
            }
        }

    override val validHosts: List<CodaHost> get() {
        return CodaHost.values().toList()
    }

    override var recentUrl: Uri?
        get() {
            // The stored URL is checked again on each read against the current host and path
            // rules, returning null if it no longer passes.
            val url = prefs.getString(RecentUrlKey, null)?.let {
                Uri.parse(it)
            }

            if (url != null && isValidRecentUrl(url)) {
                return url
            }

            return null
        }
        set(v) {
            if (null == v) {
                prefs.doEdit {
                    it.remove(RecentUrlKey)
                }
                return
            }

            // Without a session token, a non-null URL is dropped silently and the previous value
            // stays.
            if (sessionToken == null) {
                return
            }

            if (!isValidRecentUrl(v)) {
                return
            }

            prefs.doEdit {
                it.putString(RecentUrlKey, v.toString())
            }
        }

    private fun isValidRecentUrl(url: Uri): Boolean {
        if (!host.contains(url)) {
            return false
        }

        val path = url.path
        // "/d/abc" and "/docs" pass, as does "/docsX" since only the prefix is checked; "/x/d/abc"
        // fails.
        if ((path == null) || (!path.startsWith("/d/") && !path.startsWith("/docs"))) {
            return false
        }

        return true
    }

    override fun logWarn(message: String) {
        _log("warn", message)
    }

    /**
     * Sends one entry with epoch-millisecond timestamps; a failed post is only logged locally and
     * never retried.
     */
    private fun _log(type: String, message: String) {
        val logEntry = JSONObject()
        logEntry.put("source", "log")
        logEntry.put("method", type)
        logEntry.put("data", message)
        logEntry.put("clientCreatedAt", Date().time)

        val logArray = JSONArray()
        logArray.put(logEntry)

        val body = JSONObject()
        body.put("createdAt", Date().time)
        body.put("log", logArray)
        body.put("truncationStart", null)
        body.put("truncationEnd", null)

        httpClient.post(host.url(loggingEndpointPath), commonHeaders, body) {
            if (null == it) {
                Log.d(TAG, "Failed to log")
            }
        }
    }

    override fun getTokens(completion: (ArrayList<String>?) -> Unit) {
        // Called synchronously with null when logged out, with no request made.
        sessionToken ?: run {
            Log.d(TAG, "Don't try to fetch tokens when the user is not logged in.")
            completion(null)
            return
        }

        httpClient.get(host.url(notificationAllTokensPath)) {
            it ?: run {
                Log.e(TAG, "Failed to fetch tokens")
                completion(null)
                return@get
            }

            Log.d(TAG, "Found tokens for user")
            val json = JSONObject(it)
            val tokenEntries = json.getJSONArray("notificationTokens")
            val result = ArrayList<String>()

            // Collects each entry's tokenId in array order; an empty array yields an empty list
            // rather than null.
            for (n in 0 until tokenEntries.length()) {
                val tokenPayload = tokenEntries.getJSONObject(n)
                result.add(tokenPayload.getString("tokenId"))
            }

            completion(result)
        }
    }

    override val commonHeaders: HashMap<String, String>
        get() = hashMapOf(csrfTokenHeaderKey to csrfToken, originKey to host.hostString)

    override fun registerToken(token: String, completion: (Boolean) -> Unit) {
        val body = JSONObject()
        body.put("token", token)
        body.put("tokenType", "FCM")
        body.put("description", Build.MODEL)

        httpClient.post(host.url(notificationAllTokensPath), commonHeaders, body) {
            it ?: run {
                Log.d(TAG, "Failed to register token $token")
                completion(false)
                return@post
            }

            Log.d(TAG, "Registered token $token")
            completion(true)
        }
    }

    override fun deRegisterToken(token: String, completion: (Boolean) -> Unit) {
        val body = JSONObject()
        body.put("usesToken", true)
        // The token is appended as the last path segment of the tokens endpoint.
        httpClient.delete(host.url("$notificationAllTokensPath/$token"), commonHeaders, body) {
            it ?: run {
                Log.d(TAG, "Failed to deregister token $token")
                completion(false)
                return@delete
            }

            Log.d(TAG, "token deregistered $token")
            completion(true)
        }
    }

    override fun checkSession(completion: (String?) -> Unit) {
        val originalSessionToken = sessionToken ?: run {
            // Handler() binds to the calling thread's looper, so the logged-out result arrives
            // later on that thread instead of synchronously.
            Handler().post { completion(null) }
            return
        }

        httpClient.get(host.url("/check-session")) {
            it ?: run {
                Log.d(TAG, "Invalid session detected")
                completion(null)
                return@get
            }

            Log.d(TAG, "Valid session exists")
            // Returns the token read before the request, not one read after the response.
            completion(originalSessionToken)
        }
    }
}
