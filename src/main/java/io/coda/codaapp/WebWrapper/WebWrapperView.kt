/*
 * Hosts the web app in a WebView inside a pod fragment, turning navigation, load errors and
 * JavaScript bridge messages into actions sent to the actor, and applying each rendered model back
 * onto the page. The WebViewClient decides which URLs stay in the wrapper. It drives a snapshot
 * overlay that cross-fades between pages and reports visited URLs. The androidHandler bridge
 * parses page messages and dispatches them on the main thread. Two flags, loggerReady and
 * forwardBackPresses, are shared by the bridge, the navigation callbacks, back handling and event
 * logging, and they survive recreation through the saved state bundle. render loads any target
 * URL, runs pending action results in the page, tells the actor they were processed, then updates
 * the system bars and WebView dark mode.
 */
package io.coda.codaapp.WebWrapper

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import io.coda.codaapp.R
import io.coda.common.Services.Event
import io.coda.common.Services.EventLogger
import io.coda.pods.PodFragment

import kotlinx.android.synthetic.main.fragment_web_wrapper.*

import org.json.JSONException

/**
 * Log tag from the class name, which gives "WebWrapperView".
 */
private val TAG = WebWrapperView::class.java.simpleName

/**
 * View for managing the web view in the project. Contains a WebView to display content and
 * supporting UI.
 */
@SuppressLint("JavascriptInterface")
class WebWrapperView : PodFragment<WebWrapperResult, WebWrapperAction>(), EventLogger {

    /**
     * Uses the same key value as WebWrapperPod.
     */
    override val key: String = WebWrapperPod.key
    /**
     * Set by the page through EnableDisableBackButton and cleared on every onPageStarted, so each
     * newly loaded page must opt in again before onBackPressed routes back presses to JavaScript.
     */
    private var forwardBackPresses = false
    /**
     * Only AssignLoggerToApp sets this to true; page loads in this class never clear it, and until
     * it is true log returns false.
     */
    private var loggerReady = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_web_wrapper, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onViewStateRestored.
        outState.putBoolean("loggerReady", loggerReady)
        outState.putBoolean("forwardBackPresses", forwardBackPresses)
        // Stores the WebView's back/forward history in the same bundle that restoreState reads in
        // onViewStateRestored.
        webView.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // With no saved bundle, or a missing key, both flags come back as false.
        loggerReady = savedInstanceState?.getBoolean("loggerReady") ?: false
        forwardBackPresses = savedInstanceState?.getBoolean("forwardBackPresses") ?: false
        if (savedInstanceState != null) {
            // This runs after onViewCreated, so the settings, clients and bridge installed there
            // already apply when the restored history is reloaded.
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // JavaScript must be on for the androidHandler bridge and for every WebJavascriptAction
        // run through runInWebview.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Geolocation is enabled at the settings level, but the chrome client below answers every
        // prompt with a denial.
        webView.settings.setGeolocationEnabled(true)
        // Ignore the system font scale so text renders at a fixed size.
        webView.settings.textZoom = 100
        // Add info so the web app can identify the Android app
        webView.settings.userAgentString =
            "${webView.settings.userAgentString} CodaAndroidApp/1.0.21/328"

        // Rasterize content offscreen so it can be drawn at once while scrolling.
        webView.settings.offscreenPreRaster = true

        webView.webChromeClient = object : WebChromeClient() {
            // In invoke(origin, false, true), false refuses access and true asks WebView to retain
            // that answer for the origin.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Always deny geolocation requests.
                callback.invoke(origin, false, true)
            }

            // Returning true tells WebView the chooser is handled here, so the page's file input
            // waits until the actor calls back.
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Send action to actor to show the file chooser, then return result via callback
                // once selection is made.
                val action = WebWrapperAction.ShowFileChooser(fileChooserParams) {
                    // Whatever the actor supplies, including a null array, is passed to the page
                    // unchanged.
                    filePathCallback.onReceiveValue(it)
                }
                send(action)
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Hand links that shouldn't load in the wrapper to the actor.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // With no request there is nothing to route, so WebView loads as usual.
                val uri = request?.url ?: return false
                val uriString = uri.toString()
                if (uriString == "about:blank") return false  // Allow about:blank to load in WebView
                // The result is true when the URL should go to the actor. Main-frame http(s) goes
                // out only when a host is known and does not contain it. Subframes outside the
                // host are blocked without telling the actor. Any other scheme always goes out.
                // For example, a mailto: link is sent as UrlRequested and never loads here.
                val urlToPushInNewTab =
                    if (uri.scheme == "http" || uri.scheme == "https") {
                        if (request.isForMainFrame) {
                            // Before the first model exists, getCurrentModel() is null and
                            // main-frame pages stay in the WebView.
                            when (val host = getCurrentModel()?.host) {
                                null -> false
                                // Main frame pages outside the host leave the wrapper.
                                else -> !host.contains(uri)
                            }
                        } else {
                            // Subframes outside the host don't load, so their script never reaches
                            // androidHandler.
                            if (getCurrentModel()?.host?.contains(uri) == false) return true
                            // Subframes inside the host, or loaded while no host is known, load
                            // normally.
                            false
                        }
                    } else {
                        // Don't understand this URL, so don't load it in WebView.
                        true
                    }

                if (urlToPushInNewTab) {
                    send(WebWrapperAction.UrlRequested(uri))
                    // Returning true cancels the WebView's own load and leaves the actor to open
                    // the URL.
                    return true  // We handled the URL, abort the request
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // On later navigations the outgoing page is captured before it is replaced; the
                // first load has no earlier page to capture.
                if (!this@WebWrapperView.webLoadingView.initialLoad) {
                    this@WebWrapperView.webLoadingView.updateSnapshot(view)
                }
                // Every new page starts with back presses handled natively.
                forwardBackPresses = false
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                if (!this@WebWrapperView.webLoadingView.initialLoad) {
                    // Show the previous snapshot over the page if this isn't the initial load.
                    this@WebWrapperView.webLoadingView.visibility = View.VISIBLE
                    // Raising translationZ places the snapshot above the WebView so the half-drawn
                    // new page stays hidden until fadeOut runs.
                    this@WebWrapperView.webLoadingView.translationZ = 1f
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Once loading finishes, the page is asked for its dark mode state before the
                // overlay fades.
                WebJavascriptAction.DarkModeQuery().runInWebview(this@WebWrapperView.webView)
                // trigger cross-fade animation as loading is complete
                fadeOut(
                    this@WebWrapperView.webLoadingView,
                    this@WebWrapperView.webView
                ) {
                    // The completion runs after the animation, when onDestroyView may already have
                    // removed the fragment's view, so the synthetic webLoadingView lookup is only
                    // used while a view exists.
                    if (this@WebWrapperView.view != null) {
                        this@WebWrapperView.webLoadingView.initialLoad = false
                    }
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only host lookup failures are acted on; other resource errors are left to the
                // WebView.
                if (error.errorCode == ERROR_HOST_LOOKUP) {
                    // The logged path comes from the WebView's current URL, not from the failing
                    // request.
                    send(
                        WebWrapperAction.LogWarn(
                            "Webview ERROR_HOST_LOOKUP: ${
                                Uri.parse(
                                    view.url
                                ).path
                            }"
                        )
                    )

                    // Only dismiss when the main frame failed to load
                    if (!request.isForMainFrame) {
                        // A subframe that fails DNS is logged but keeps the wrapper open.
                        return
                    }

                    send(WebWrapperAction.Dismissed())
                }
            }

            // This older callback carries no frame information, so every host lookup failure it
            // reports both logs and dismisses.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (errorCode == ERROR_HOST_LOOKUP) {
                    send(
                        WebWrapperAction.LogWarn(
                            "Webview ERROR_HOST_LOOKUP: ${
                                Uri.parse(
                                    view.url
                                ).path
                            }"
                        )
                    )
                    send(WebWrapperAction.Dismissed())
                }
            }

            // Shows toView under a raised fromView and fades fromView to transparent over
            // transition_duration. It then lowers fromView, hides it and restores full alpha, so
            // it is ready to act as the next opaque snapshot.
            private fun fadeOut(fromView: View, toView: View, completion: () -> Unit) {
                toView.visibility = View.VISIBLE
                fromView.translationZ = 1f
                fromView.animate().apply {
                    alpha(0f)
                    duration = resources.getInteger(R.integer.transition_duration).toLong()
                    withEndAction {
                        fromView.translationZ = 0f
                        fromView.visibility = View.INVISIBLE
                        fromView.alpha = 1f
                        completion()
                    }
                }.start()
            }

            // Reports each URL the WebView records in its history, reloads included, so the actor
            // can follow the current location.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                url?.let {
                    send(WebWrapperAction.UrlLoaded(Uri.parse(url)))
                }
            }
        }

        // Receives actions posted from the web app's JavaScript
        val mainThreadHandler = Handler()
        // The page reaches this object as androidHandler. The Handler is built here on the main
        // thread, so it posts to the main looper.
        webView.addJavascriptInterface(WrapperActionHandler(mainThreadHandler), "androidHandler")
    }

    override fun onDestroyView() {
        // The WebView is destroyed after the view is torn down and is not used again by this
        // instance.
        super.onDestroyView()

        // Release the WebView's resources
        webView.destroy()
    }

    /**
     * This always returns true, so the host never applies its own back behavior while this view is
     * shown.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed(): Boolean {
        if (forwardBackPresses) {
            // Let the web app handle the back press
            WebJavascriptAction.BackButtonPressed().runInWebview(webView)
        } else {
            // If back button press forwarding is disabled, use the default back button press
            // behavior.
            val currentPageUrl = Uri.parse(webView.url)
            // A missing URL or path becomes an empty string, which is not "/docs", so history
            // navigation is still tried.
            val currentPagePath = currentPageUrl.path ?: ""

            // For example, with history present, "/d/abc" goes back a page, while "/docs"
            // dismisses the wrapper even though it could go back.
            if (currentPagePath != "/docs" && webView.canGoBack()) {
                webView.goBack()
            } else {
                // A dismissal from a path starting with "/signin" is reported with false and any
                // other path with true; for example, "/signin/google" gives false and "/docs"
                // gives true.
                val dismissedWasFromUserAck = !currentPagePath.startsWith("/signin")
                send(WebWrapperAction.Dismissed(dismissedWasFromUserAck))
            }
        }
        return true
    }

    /**
     * Register this view as the event logger while it is started.
     */
    override fun onStart() {
        super.onStart()
        // Between onStart and onStop the tracker's logger is this view; onStop sets it back to
        // null.
        podViewServices.eventTracker.logger = this
    }

    override fun onStop() {
        super.onStop()
        podViewServices.eventTracker.logger = null
    }

    /**
     * When stuff happens on the Android side, post it down to the web app
     */
    override fun log(event: Event):Boolean {
        // The return value reports whether the event was handed to the page; it stays false until
        // AssignLoggerToApp arrives.
        if (loggerReady) {
            WebJavascriptAction.TrackEvent(event).runInWebview(webView)
            return true
        }

        return false
    }

    override fun render(model: WebWrapperResult) {
        super.render(model)
        // Any non-null targetUrl is loaded on each render that carries it.
        model.targetUrl?.toString()?.let {
            webView.loadUrl(it)
        }
        // Pending results run in the page in this order: notification prompt, notification state,
        // then logout start.
        model.actionResult.notificationPromptResult?.runInWebview(webView)
        model.actionResult.notificationStateResult?.runInWebview(webView)
        model.actionResult.startLogoutResult?.runInWebview(webView)
        // Let the actor know to reset its pendingActionResults now so they don't get run again.
        send(WebWrapperAction.ProcessedActionResultsFromActor())

        // Dark mode is applied on every render, so a changed darkModeState or system night mode
        // takes effect on the next model.
        updateUiForDarkMode(model)
    }

    private fun updateUiForDarkMode(model: WebWrapperResult) {
        // Return early if no longer attached to a context.
        val context = this.context ?: return
        // If the fragment is detached from its context or activity, the bars and WebView are left
        // unchanged.
        val activity = this.activity ?: return

        val darkModeOverride = model.darkModeState
        val shouldBeDarkMode = when (darkModeOverride) {
            DarkModeState.On -> true
            DarkModeState.Off -> false
            // Auto follows the system night bits; for example, a uiMode carrying UI_MODE_NIGHT_YES
            // selects dark.
            DarkModeState.Auto -> (context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }

        val backgroundColor: Int = if (shouldBeDarkMode) {
            ContextCompat.getColor(context, R.color.neutral_zero_inverted)
        } else {
            ContextCompat.getColor(context, R.color.neutral_zero)
        }
        // The status bar and navigation bar share one background color so they match the page.
        activity.window.statusBarColor = backgroundColor

        activity.window.navigationBarColor = backgroundColor

        // Hide the status bar if fullscreen view is requested
        // Also use light system bars when not in dark mode
        var systemUiFlagValue: Int = if (model.fullscreen) View.SYSTEM_UI_FLAG_FULLSCREEN else 0
        // For example, fullscreen in light mode on API 26+ gives FULLSCREEN, LIGHT_STATUS_BAR and
        // LIGHT_NAVIGATION_BAR. Non-fullscreen dark mode gives 0, which clears every flag.
        if (!shouldBeDarkMode) {
            systemUiFlagValue = systemUiFlagValue or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // The light navigation bar flag exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                systemUiFlagValue = systemUiFlagValue or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        // Assigning the flags replaces any earlier flags instead of merging with them.
        activity.window.decorView.systemUiVisibility = systemUiFlagValue

        // On WebViews without FORCE_DARK, the page keeps whatever appearance it renders itself.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            val forceDarkMode = if (shouldBeDarkMode) {
                WebSettingsCompat.FORCE_DARK_ON
            } else {
                WebSettingsCompat.FORCE_DARK_OFF
            }

            WebSettingsCompat.setForceDark(webView.settings, forceDarkMode)
        }
    }

    /**
     * An inner class so bridge messages can reach send, the shared flags and podViewServices.
     */
    inner class WrapperActionHandler(private val mainThreadHandler: Handler) {

        /**
         * Parsing runs on the thread that JavaScript calls in on; only the dispatch below is moved
         * to the main thread.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun postMessage(content: String) {

            // JavaScript interface calls don't arrive on the main thread, so handle the action there
            val action = WrapperJavascriptAction.from(content)

            // Posting makes each action run on the main thread, in the order messages arrived.
            mainThreadHandler.post {

                when (action) {

                    is WrapperJavascriptAction.AcceptPushNotifications -> {
                        send(WebWrapperAction.AcceptPushNotifications())
                    }

                    is WrapperJavascriptAction.AssignLoggerToApp -> {
                        // Once the page is ready to accept the logger - allow
                        // the pod to respond to event loggers
                        loggerReady = true
                        // The flag is set before the flush, so any log call made during the flush
                        // forwards to the page.
                        podViewServices.eventTracker.flushPendingEvents()
                    }

                    is WrapperJavascriptAction.DeclinePushNotifications -> {
                        send(WebWrapperAction.DeclinePushNotifications())
                    }

                    is WrapperJavascriptAction.EnableDisableBackButton -> {
                        // This setting lasts only until the next onPageStarted resets it.
                        forwardBackPresses = action.enabled
                    }

                    is WrapperJavascriptAction.EnableDisableNotification -> {
                        send(WebWrapperAction.EnableDisableNotification(action.enabled))
                    }

                    is WrapperJavascriptAction.GetNotificationEnableDisableStatus -> {
                        send(WebWrapperAction.GetNotificationEnableDisableStatus())
                    }

                    is WrapperJavascriptAction.HideFullscreen -> {
                        // Fullscreen changes go to the actor and return in a later model's
                        // fullscreen field, which updateUiForDarkMode applies.
                        send(WebWrapperAction.FullscreenToggled(false))
                    }

                    is WrapperJavascriptAction.IndexSearchableItems -> {
                        // Ignored.
                    }

                    is WrapperJavascriptAction.Logout -> {
                        // Logout and ShowHomeScreen both just dismiss; StartLogout is a separate
                        // action for the actor.
                        send(WebWrapperAction.Dismissed())
                    }

                    is WrapperJavascriptAction.ShouldPromptForPushNotifications -> {
                        send(WebWrapperAction.ShouldPromptForPushNotifications())
                    }

                    is WrapperJavascriptAction.ShowFullscreen -> {
                        send(WebWrapperAction.FullscreenToggled(true))
                    }

                    is WrapperJavascriptAction.ShowHomeScreen -> {
                        send(WebWrapperAction.Dismissed())
                    }

                    is WrapperJavascriptAction.SignInWithThirdPartyProvider -> {
                        // The third-party sign-in URL is passed to the actor rather than loaded in
                        // this WebView.
                        send(WebWrapperAction.PerformLogin(action.url))
                    }

                    is WrapperJavascriptAction.StartLogout -> {
                        send(WebWrapperAction.StartLogout())
                    }

                    is WrapperJavascriptAction.SwitchEnvironments -> {
                        send(WebWrapperAction.SwitchEnvironments())
                    }

                    is WrapperJavascriptAction.SelectDarkModeState -> {
                        send(WebWrapperAction.SelectDarkModeState(action.darkModeState))
                    }

                    is WrapperJavascriptAction.Unknown -> {
                        // Unrecognized messages are only logged at debug level and cause no other
                        // effect.
                        Log.d(TAG, "Received unknown action from wrapper: ${action.name}")
                    }
                }
            }
        }
    }
}
