/*
 * Checks where a launch with a stored session leads. An accepted session opens the web wrapper on
 * the recent URL, or on /docs when none is stored. A rejected session stays on the landing page
 * once that page reaches Online.
 */
package io.coda.codaapp.Session

import io.coda.codaapp.AppTest
import io.coda.codaapp.LandingPage.LandingPageResult
import io.coda.codaapp.LandingPage.LandingPageView
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ResumeSessionTest : AppTest() {

    @Test
    fun acceptedSessionOpensTheRecentUrl() {
        storeSession("token-1")
        // Writes the recent URL straight into the "MainActivity" preferences under RecentUrlKey
        // before launch, so the app finds it when it resumes the session.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putString(StandardSessionProvider.RecentUrlKey, "https://coda.io/d/recent-doc").commit()
        launch()
        waitFor { currentFragment is WebWrapperView }
        idle()
        assertEquals("https://coda.io/d/recent-doc", loadedUrl)
    }

    @Test
    fun acceptedSessionWithoutRecentUrlOpensDocs() {
        storeSession("token-2")
        launch()
        waitFor { currentFragment is WebWrapperView }
        idle()
        assertEquals("https://coda.io/docs", loadedUrl)
    }

    @Test
    fun rejectedSessionStaysOnTheLandingPage() {
        storeSession("unknown-token", accepted = false)
        launch()
        // Waits for the landing page to settle on Online before checking that no other screen
        // replaced it.
        waitFor { (currentFragment as LandingPageView).getCurrentModel() == LandingPageResult.Online }
        assertEquals(LandingPageView::class.java, currentFragment!!.javaClass)
    }
}
