/*
 * Manages the push-notification token and the opt-in prompt for whichever host the session
 * provider reports. initialize registers one Firebase app per non-production environment, then
 * fetches an instance-ID token for the current host and caches it in token. Registration,
 * deregistration and lookup are all delegated to sessionProvider through callbacks. Prompt
 * throttling keeps a decline counter and a last-prompt time in the injected SharedPreferences.
 * _prefs, _notificationManagerCompat and sessionProvider are assigned from outside, and most
 * operations need a cached token before they can succeed.
 */
package io.coda.codaapp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import io.coda.codaapp.Session.CodaHost
import io.coda.codaapp.Session.SessionProvider
import io.coda.common.Utils.doEdit

class CodaNotificationManagerImpl : CodaNotificationManager {

    private val notificationPromptCounterKey = "allowNotificationPromptCounter"

    private var hasCheckedForPrompt: Boolean = false

    /**
     * Last token fetched for the current host; null until a refresh completes, and the register
     * paths below bail out or report false while it is null.
     */
    private var token: String? = null

    /**
     * Guards registerEnvSpecificFirebase so each named Firebase app is initialized only once,
     * since FirebaseApp.initializeApp rejects a second app under an existing name.
     */
    var _initialized: Boolean = false

    var _prefs: SharedPreferences? = null
    /**
     * Non-null view of _prefs; it throws if read before _prefs is assigned or after cleanup clears
     * it.
     */
    private val prefs: SharedPreferences
        get() = _prefs!!

    var _notificationManagerCompat: NotificationManagerCompat? = null
    private val notificationManagerCompat: NotificationManagerCompat
        get() = _notificationManagerCompat!!

    var sessionProvider: SessionProvider? = null

    override fun initialize(context: Context) {
        // The named apps must be registered before refreshToken runs, because getFirebaseInstance
        // looks them up by name.
        registerEnvSpecificFirebase(context)
        refreshToken()
    }

    private fun registerEnvSpecificFirebase(context: Context) {
        if (_initialized) return
        _initialized = true

        var appId = context.getString(R.string.dev_fcm_app_id)
        var apiKey = context.getString(R.string.dev_fcm_api_key)
        var dbUrl = context.getString(R.string.dev_fcm_database_url)
        var projectId = context.getString(R.string.dev_fcm_project_id)

        initializeFirebaseApp(context, appId, apiKey, dbUrl, projectId, DEVAPPNAME)

        appId = context.getString(R.string.staging_fcm_app_id)
        apiKey = context.getString(R.string.staging_fcm_api_key)
        dbUrl = context.getString(R.string.staging_fcm_database_url)
        projectId = context.getString(R.string.staging_fcm_project_id)
        initializeFirebaseApp(context, appId, apiKey, dbUrl, projectId, STAGINGAPPNAME)

        appId = context.getString(R.string.head_fcm_app_id)
        apiKey = context.getString(R.string.head_fcm_api_key)
        dbUrl = context.getString(R.string.head_fcm_database_url)
        projectId = context.getString(R.string.head_fcm_project_id)
        initializeFirebaseApp(context, appId, apiKey, dbUrl, projectId, HEADAPPNAME)
    }

    private fun initializeFirebaseApp(context: Context, appId: String, apiKey: String, dbUrl: String, projectId: String, name: String) {
        val firebaseOptions = FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setDatabaseUrl(dbUrl)
                .setProjectId(projectId)
                .build()
        FirebaseApp.initializeApp(context, firebaseOptions, name)
    }

    /**
     * Captures the host before the async call and compares it again when the result arrives. If
     * the session switched hosts in between, the result is dropped, so a token for the old host
     * never overwrites token. A missing host answers the callback with null at once.
     */
    private fun refreshToken(callback: ((String?) -> Unit)? = null) {
        val host = sessionProvider?.host
        if (host == null) {
            Log.w(TAG, "host not available when trying to refresh!")
            callback?.invoke(null)
            return
        }
        getFirebaseInstance(host)
                .getInstanceId()
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "getInstanceId failed", task.exception)
                        return@addOnCompleteListener
                    }

                    // bail if host changed
                    if (host != sessionProvider?.host) return@addOnCompleteListener

                    token = task.result?.token
                    callback?.invoke(task.result?.token)
                }
    }

    private fun getFirebaseInstance(host: CodaHost): FirebaseInstanceId {
        return when (host) {
            // Prod uses the default Firebase app; the other hosts resolve the named apps created
            // in registerEnvSpecificFirebase.
            CodaHost.Prod -> FirebaseInstanceId.getInstance()
            CodaHost.Dev -> FirebaseInstanceId.getInstance(FirebaseApp.getInstance(DEVAPPNAME))
            CodaHost.Head -> FirebaseInstanceId.getInstance(FirebaseApp.getInstance(HEADAPPNAME))
            CodaHost.Staging -> FirebaseInstanceId.getInstance(FirebaseApp.getInstance(STAGINGAPPNAME))
        }
    }

    override fun hostChanged() {
        // we need to have a new token for this host in this case, registered as at login
        refreshToken {
            if (areAppNotificationsEnabled()) setNotificationState(true, {})
        }
    }

    override fun onProdTokenChanged() {
        // Acts only on Prod, and swaps registrations only if the previous token was registered.
        // For example, with old token A registered and a refresh yielding B, A is deregistered and
        // B registered; if A was not registered, no server call is made.
        if (sessionProvider?.host != CodaHost.Prod) return
        val existingToken = token
        refreshToken { newToken ->
            existingToken ?: return@refreshToken

            isTokenRegistered(existingToken) r@ {
                if (it == false) return@r
                deRegisterToken(existingToken) {
                    Log.d(TAG, "$existingToken registration result $it")
                }
                newToken?.let {
                    registerToken(it) {
                        Log.d(TAG, "$newToken registration result $it")
                    }
                }
            }
        }
    }

    internal fun registerToken(token: String, callback: (Boolean) -> Unit) {
        sessionProvider?.registerToken(token, callback)
    }

    internal fun deRegisterToken(token: String, callback: (Boolean) -> Unit) {
        sessionProvider?.deRegisterToken(token, callback)
    }

    /**
     * Answers false without a server call for a null token, and false when the token list comes
     * back null; otherwise it answers true only if the list contains the token. If sessionProvider
     * is null, the callback is not invoked.
     */
    internal fun isTokenRegistered(token: String?, callback: (Boolean) -> Unit) {
        if (token == null) {
            Log.w(TAG, "Token missing when requested to check registration")
            callback(false)
            return
        }
        sessionProvider?.getTokens { tokens ->
            if (tokens == null) {
                callback(false)
                return@getTokens
            }
            callback(tokens.contains(token))
        }
    }

    private fun getPromptCount(): Int = prefs.getInt(notificationPromptCounterKey, 0)

    private fun incrementPromptCount() = setPromptCount(getPromptCount() + 1)

    private fun setPromptCount(count: Int) = prefs.doEdit { it.putInt(notificationPromptCounterKey, count) }

    private fun resetPromptCounter() = setPromptCount(0)

    /**
     * On disable the callback gets the inverse of the deregister result, so true means
     * notifications are now off. Setting the counter past MaxPromptCount makes
     * shouldPromptForNotifications refuse from then on.
     */
    override fun setNotificationState(enable: Boolean, callback: (Boolean) -> Unit) {
        val token = this.token
        if (token == null) {
            Log.w(TAG, "No token available when asked to set state to $enable")
            callback(false)
            return
        }
        if (enable) {
            registerToken(token, callback)
        } else {
            // user doesn't want notifications, stop prompting
            setPromptCount(MaxPromptCount + 1)
            deRegisterToken(token) { callback(!it) }
        }
    }

    override fun areNotificationsEnabled(callback: (Boolean) -> Unit) {
        isTokenRegistered(token) { localEnabled ->
            if (localEnabled) {
                callback(areAppNotificationsEnabled())
                return@isTokenRegistered
            }
            callback(false)
        }
    }

    /**
     * Runs the checks cheapest first: time gap, stored counter, then the async registration
     * lookup. The prompt time is recorded only when the answer is true, so a refused check does
     * not restart the gap.
     */
    override fun shouldPromptForNotifications(callback: (Boolean) -> Unit) {
        // only prompt if enough time has passed since the last prompt
        if (!hasEnoughTimeElapsedSinceLastPrompt()) {
            callback(false)
            return
        }
        // check prompt count
        if (getPromptCount() > MaxPromptCount) {
            callback(false)
            return
        }
        areNotificationsEnabled { enabled ->
            if (enabled) {
                callback(false)
            } else {
                recordTimeOfPrompt()
                callback(true)
            }
        }
    }

    override fun userAcceptedNotifications() {
        val token = this.token
        if (token == null) {
            Log.w(TAG, "We don't have a token to register when user accepted notifications")
            return
        }
        // The counter resets only after the server confirms the registration.
        registerToken(token) { success ->
            if (success) resetPromptCounter()
        }
    }

    override fun onLogin() {
        // The flag is read before it is written, so only the first login since the preferences
        // were last cleared registers the token; onLogout clears it again.
        val hasLoggedIn = prefs.getBoolean(LoginPrefKey, false)
        prefs.doEdit { it.putBoolean(LoginPrefKey, true) }
        if (hasLoggedIn) return
        if (areAppNotificationsEnabled()) {
            setNotificationState(true, {})
        }
    }

    override fun onLogout(callback: () -> Unit) {
        val token = this.token
        val onCompletion = {
            prefs.doEdit { it.clear() }
            callback()
        }
        // isTokenRegistered reports false for a null token, so the registered branch always has a
        // non-null token for the !!. The preferences are wiped in both branches, after any
        // deregistration finishes.
        isTokenRegistered(token) { registered ->
            if (registered) {
                deRegisterToken(token!!) { onCompletion() }
            } else {
                onCompletion()
            }
        }
    }

    override fun userDeclinedNotifications() = incrementPromptCount()

    /**
     * After this, any call that reads prefs throws and session-provider calls do nothing, while
     * _notificationManagerCompat stays set.
     */
    override fun cleanup() {
        _prefs = null
        sessionProvider = null
    }

    /**
     * Reflects the system-level switch for this app, independent of whether the token is
     * registered on the server.
     */
    override fun areAppNotificationsEnabled(): Boolean = notificationManagerCompat.areNotificationsEnabled()

    private fun hasEnoughTimeElapsedSinceLastPrompt(): Boolean {
        val now = System.currentTimeMillis()
        val prev = prefs.getLong(PromptTimePrefKey, 0L)
        // With no stored time, prev is 0, so the first check passes. For example, prev = 1000
        // allows a prompt once now reaches 1000 + GapBetweenPromptsMillis.
        return prev + GapBetweenPromptsMillis <= now
    }

    private fun recordTimeOfPrompt() = prefs.doEdit { it.putLong(PromptTimePrefKey, System.currentTimeMillis()) }

    companion object {
        /**
         * A single shared instance; its dependencies are assigned on it from outside.
         */
        val shared = CodaNotificationManagerImpl()
    }
}
