/*
 * Drives the web wrapper screen. Tests open the sign-in page or launch with a session, then call
 * the installed WebViewClient directly, post page messages or press back. They check the loaded
 * URL, the current fragment, the session provider's host and recent URL, the window, and what the
 * coda.io backend received.
 */
package io.coda.codaapp.WebWrapper

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import io.coda.codaapp.AppTest
import io.coda.codaapp.LandingPage.LandingPageView
import io.coda.codaapp.R
import io.coda.codaapp.Session.CodaHost
import io.coda.codaapp.Session.StandardSessionProvider
import io.coda.common.Services.Event
import io.coda.common.Services.StandardEventTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

class WebWrapperTest : AppTest() {

    /**
     * A minimal request for calling the client directly; only the URL and whether it is for the
     * main frame vary, the rest is a user-initiated GET with no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Read from the web view's shadow on each use, so the tests call the client the wrapper
     * installed.
     */
    private val client: WebViewClient get() = shadowOf(webView).webViewClient

    @Test
    fun signInOpensSignInPageWithCookieConsent() {
        openSignInPage()
        assertTrue(currentFragment is WebWrapperView)
        assertEquals("https://coda.io/signin", loadedUrl)
        // The cookie_info_consent=dismiss cookie must already be set for coda.io once the sign-in
        // page loads.
        assertTrue(CookieManager.getInstance().getCookie("https://coda.io").contains("cookie_info_consent=dismiss"))
    }

    @Test
    fun tryExamplesOpensCreate() {
        launch()
        idle(1500)
        press(R.id.try_examples_button)
        assertEquals("https://coda.io/create", loadedUrl)
    }

    @Test
    fun deepLinksLoadOnTheirHostOrSwitchHost() {
        openSignInPage()
        openLink(Intent(Intent.ACTION_VIEW, Uri.parse("https://coda.io/d/shared-doc")))
        idle()
        assertEquals("https://coda.io/d/shared-doc", loadedUrl)

        // A link to a domain that is not a Coda host is ignored, so the loaded URL stays on the
        // shared doc.
        openLink(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/d/other")))
        idle()
        assertEquals("https://coda.io/d/shared-doc", loadedUrl)

        // A link for another Coda host switches the session provider to that host; this signed-out
        // user then gets staging's sign-in page, not the doc.
        openLink(Intent(Intent.ACTION_VIEW, Uri.parse("https://staging.coda.io/d/staged-doc")))
        idle()
        assertEquals(CodaHost.Staging, StandardSessionProvider.shared.host)
        assertTrue(currentFragment is WebWrapperView)
        assertEquals("https://staging.coda.io/signin", loadedUrl)
    }

    @Test
    fun linkForAnotherHostLoadsOnceSignedIn() {
        storeSession("session-1")
        // With a stored session, a launch link for staging both switches the host and loads the
        // doc itself.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://staging.coda.io/d/staged-doc")))
        waitForRequests()
        assertEquals(CodaHost.Staging, StandardSessionProvider.shared.host)
        assertEquals("https://staging.coda.io/d/staged-doc", loadedUrl)
    }

    @Test
    fun navigationKeepsDocsAndSendsOtherHostsOutside() {
        openSignInPage()
        // Signing in directly lets doUpdateVisitedHistory below store recent URLs, which the
        // provider keeps only while signed in.
        StandardSessionProvider.shared.sessionToken = "session-1"
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://coda.io/d/doc-1")))
        // true means the client took over: a main-frame link to another domain goes to an outside
        // activity with that URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/page")))
        idle()
        assertEquals(Uri.parse("https://example.com/page"), shadowOf(activity).nextStartedActivity.data)
        // A frame inside the page loads only from the host, and opens nothing outside.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://coda.io/embed", mainFrame = false)))
        // The earlier check consumed nextStartedActivity, so the null below shows this blocked
        // frame started nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/embed", mainFrame = false)))
        idle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // Visited pages feed the recent URL: the sign-in page is not kept, a doc is.
        client.doUpdateVisitedHistory(webView, "https://coda.io/signin", false)
        idle()
        assertEquals(null, StandardSessionProvider.shared.recentUrl)
        client.doUpdateVisitedHistory(webView, "https://coda.io/d/doc-1", false)
        idle()
        assertEquals(Uri.parse("https://coda.io/d/doc-1"), StandardSessionProvider.shared.recentUrl)
    }

    @Test
    fun hostLookupFailureIsLoggedAndReturnsHome() {
        openSignInPage()
        // A host lookup error returns to the landing page and sends coda.io exactly one log body;
        // its first entry is a warn naming the error and the path, without the host.
        client.onReceivedError(webView, request("https://coda.io/signin"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        })
        idle()
        assertTrue(currentFragment is LandingPageView)
        waitForRequests()
        val log = BackendServer.host("coda.io").logs.single().getJSONArray("log").getJSONObject(0)
        assertEquals("warn", log.getString("method"))
        assertEquals("Webview ERROR_HOST_LOOKUP: /signin", log.getString("data"))
    }

    @Test
    fun backGoesBackInHistoryThenToThePageThenLeaves() {
        openSignInPage()
        // Back first goes back in web history. Once the page enables its back button, back goes to
        // the page as backButtonPressed and goBack is not called again. With the button disabled
        // and /docs loaded, back finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        postFromPage("""{"name":"enableDisableBackButton","enable":true}""")
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals("window.onReceiveMobileWrapperMessage('backButtonPressed');", lastScript)

        postFromPage("""{"name":"enableDisableBackButton","enable":false}""")
        webView.loadUrl("https://coda.io/docs")
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageRequestsChangeTheWindowAndScreen() {
        openSignInPage()
        val window = activity.window
        postFromPage("""{"name":"showFullscreen"}""")
        // Fullscreen is the SYSTEM_UI_FLAG_FULLSCREEN bit on the decor view, set and cleared by
        // the page's messages.
        assertNotEquals(0, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        postFromPage("""{"name":"hideFullscreen"}""")
        assertEquals(0, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)

        // Dark mode On colours both system bars neutral_zero_inverted; Off sets the status bar
        // back to neutral_zero.
        postFromPage("""{"name":"selectDarkModeState","darkModeState":"On"}""")
        assertEquals(ContextCompat.getColor(activity, R.color.neutral_zero_inverted), window.statusBarColor)
        assertEquals(ContextCompat.getColor(activity, R.color.neutral_zero_inverted), window.navigationBarColor)
        postFromPage("""{"name":"selectDarkModeState","darkModeState":"Off"}""")
        assertEquals(ContextCompat.getColor(activity, R.color.neutral_zero), window.statusBarColor)

        // An unknown message name leaves the wrapper open, while showHomeScreen and logout both
        // return to the landing page.
        postFromPage("""{"name":"somethingNew"}""")
        assertTrue(currentFragment is WebWrapperView)
        postFromPage("""{"name":"showHomeScreen"}""")
        assertTrue(currentFragment is LandingPageView)

        press(R.id.sign_in_button)
        postFromPage("""{"name":"logout"}""")
        assertTrue(currentFragment is LandingPageView)
    }

    @Test
    fun eventsWaitUntilThePageAssignsTheLogger() {
        openSignInPage()
        // An event tracked before the page posts assignLoggerToApp is held back, not run as a
        // script. Once the logger is assigned, the queued event goes out as a trackEvent script
        // carrying its fields as JSON.
        StandardEventTracker.shared.trackEvent(Event.AppLaunched("2.0", 2))
        assertFalse(lastScript.orEmpty().contains("trackEvent"))

        postFromPage("""{"name":"assignLoggerToApp"}""")
        assertTrue(lastScript.startsWith("window.onReceiveMobileWrapperMessage('trackEvent', 'appLaunched', {"))
        assertTrue(lastScript.contains("\"appVersion\":\"2.0\""))
        assertTrue(trackedEvents().isEmpty())
    }
}
