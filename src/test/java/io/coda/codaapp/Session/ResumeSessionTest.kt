package io.coda.codaapp.Session

import android.webkit.CookieManager
import android.webkit.WebView
import io.coda.codaapp.AppTest
import io.coda.codaapp.LandingPage.LandingPageResult
import io.coda.codaapp.LandingPage.LandingPageView
import io.coda.codaapp.R
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

class ResumeSessionTest : AppTest() {
    private fun storeSession(token: String) =
        CookieManager.getInstance().setCookie("https://coda.io", "auth_session=$token")

    private val loadedUrl get() =
        shadowOf((currentFragment as WebWrapperView).requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun acceptedSessionOpensTheRecentUrl() {
        BackendServer.host("coda.io").sessions.add("token-1")
        storeSession("token-1")
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putString(StandardSessionProvider.RecentUrlKey, "https://coda.io/d/recent-doc").commit()
        launch()
        waitFor { currentFragment is WebWrapperView }
        idle()
        assertEquals("https://coda.io/d/recent-doc", loadedUrl)
    }

    @Test
    fun acceptedSessionWithoutRecentUrlOpensDocs() {
        BackendServer.host("coda.io").sessions.add("token-2")
        storeSession("token-2")
        launch()
        waitFor { currentFragment is WebWrapperView }
        idle()
        assertEquals("https://coda.io/docs", loadedUrl)
    }

    @Test
    fun rejectedSessionStaysOnTheLandingPage() {
        storeSession("unknown-token")
        launch()
        waitFor { (currentFragment as LandingPageView).getCurrentModel() == LandingPageResult.Online }
        assertEquals(LandingPageView::class.java, currentFragment!!.javaClass)
    }
}
