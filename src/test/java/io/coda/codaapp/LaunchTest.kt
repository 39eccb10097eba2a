package io.coda.codaapp

import io.coda.codaapp.LandingPage.LandingPageView
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun launchShowsLandingPage() {
        launch()
        idle(2000)
        val current = currentFragment
        println("current=$current model=${(current as LandingPageView).getCurrentModel()}")
        assertTrue(current is LandingPageView)
    }
}
