package io.coda.codaapp

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.provider.FirebaseInitProvider
import io.coda.codaapp.WebWrapper.WebWrapperView
import io.coda.common.Services.Event
import io.coda.common.Services.EventLogger
import io.coda.common.Services.StandardEventTracker
import io.coda.viewcomponents.CodaButton
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.BackendServer

/**
 * Starts the app as a device would: the process's content providers (Firebase's init provider),
 * then MainActivity; and ends it again after each test, so that the app's shared services start
 * anew for the next one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    private val runningTasks = AtomicInteger()

    @Before
    fun startProcess() {
        ShadowPausedAsyncTask.overrideExecutor { task ->
            runningTasks.incrementAndGet()
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                try { task.run() } finally { runningTasks.decrementAndGet() }
            }
        }
        BackendServer.start()
        FirebaseApp.clearInstancesForTest()
        FirebaseInstanceId::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
        CodaNotificationManagerImpl.shared._initialized = false
        tokenField.set(CodaNotificationManagerImpl.shared, null)
        AppServices.permissionCallbacks.clear()
        AppServices.fileChooserCallback = null
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "io.coda.codaapp.firebaseinitprovider")
        trackedEvents()
    }

    /** Takes the events that wait in the app's tracker. */
    fun trackedEvents(): List<Event> {
        val events = mutableListOf<Event>()
        StandardEventTracker.shared.logger = object : EventLogger {
            override fun log(event: Event) = events.add(event)
        }
        StandardEventTracker.shared.flushPendingEvents()
        StandardEventTracker.shared.logger = null
        return events
    }

    val connectivityManager: ShadowConnectivityManager
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    @After
    fun endProcess() {
        waitForRequests()
        controller?.pause()?.stop()?.destroy()
    }

    /** Launches MainActivity; a screen that is not yet drawn has shown no animation frame. */
    fun launch(intent: Intent? = null, drawn: Boolean = true): MainActivity {
        val started = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().postCreate(null).resume()
        controller = if (drawn) started.visible().topActivityResumed(true) else started
        return activity
    }

    /** A session stored as the app keeps it (the auth_session cookie), accepted by the backend or not. */
    fun storeSession(token: String, domain: String = "coda.io", accepted: Boolean = true) {
        if (accepted) BackendServer.host(domain).sessions.add(token)
        CookieManager.getInstance().setCookie("https://$domain", "auth_session=$token")
    }

    /** Online on the landing screen, the user presses sign in: the web wrapper at /signin. */
    fun openSignInPage() {
        launch()
        idle(1500)
        press(R.id.sign_in_button)
    }

    /** The user presses this CodaButton. */
    fun press(button: Int) {
        activity.findViewById<CodaButton>(button).findViewById<Button>(R.id.coda_button).performClick()
        idle()
    }

    /**
     * A link the browser opens on LoginResponseActivity while it covers MainActivity; the relay
     * reaches the running MainActivity.
     */
    fun openFromBrowser(link: String) {
        controller!!.pause().stop()
        val relay = Robolectric.buildActivity(LoginResponseActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        val relayed = shadowOf(relay).nextStartedActivity
        check(relayed.component?.className == MainActivity::class.java.name)
        controller!!.newIntent(relayed).restart().start().resume()
        idle()
    }

    /** The user presses Back. */
    fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /** What the browser does with a login page: it goes on to its continueTo at the backend, whose redirect it answers. */
    fun followLoginPage(loginPage: Uri): HttpURLConnection =
        (URL(loginPage.buildUpon().encodedPath(null).clearQuery().build().toString() + loginPage.getQueryParameter("continueTo"))
            .openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }

    /** A link for the running MainActivity; Android pauses an activity around onNewIntent. */
    fun openLink(intent: Intent) {
        controller!!.pause().newIntent(intent).resume()
        idle()
    }

    /** The user's answer to a permission request, delivered as the system delivers it; null when the request was interrupted. */
    fun answerPermission(permission: String, requestCode: Int, result: Int?) {
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(permission)
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
            Activity.RESULT_OK, result?.let { Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(it)) })
        idle()
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds, while requests go to the stand-in backend. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /** Waits until the app's requests (AsyncTasks) have run, and the callbacks they posted. */
    fun waitForRequests() {
        do {
            waitFor { runningTasks.get() == 0 }
            idle()
        } while (runningTasks.get() > 0)
    }

    /** Waits until the app's notification manager holds this push token; Firebase answers on its own threads. */
    fun waitForPushToken(token: String) = waitFor { tokenField.get(CodaNotificationManagerImpl.shared) == token }

    /** Where the app's notification manager keeps its state. */
    val notificationPrefs: SharedPreferences
        get() = activity.getSharedPreferences("io.coda.codaapp.CodaNotificationManager", 0)

    private val tokenField = CodaNotificationManagerImpl::class.java.getDeclaredField("token").apply { isAccessible = true }

    val webView: WebView
        get() = (currentFragment as WebWrapperView).requireView().findViewById(R.id.webView)

    /** The URL the web view was last told to load, and the script it last ran. */
    val loadedUrl get() = shadowOf(webView).lastLoadedUrl
    val lastScript get() = shadowOf(webView).lastEvaluatedJavascript

    /** What the web page does: a message to the androidHandler JavaScript interface. */
    fun postFromPage(message: String) {
        (shadowOf(webView).getJavascriptInterface("androidHandler") as WebWrapperView.WrapperActionHandler)
            .postMessage(message)
        idle()
    }

    fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    val currentFragment: Fragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
            .childFragmentManager.primaryNavigationFragment
}
