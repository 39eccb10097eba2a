/*
 * Tests the landing screen's states as LandingPageView reports them and as the title and button
 * show them. The screen shows the splash until drawn, then Online or Offline from the connectivity
 * shadow. Pressing the button while offline gives CheckingConnection, and a network callback moves
 * Offline to Online.
 */
package io.coda.codaapp.LandingPage

import android.widget.Button
import android.widget.TextView
import io.coda.codaapp.AppTest
import io.coda.codaapp.R
import io.coda.common.Services.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LandingPageTest : AppTest() {
    private val landingPage get() = currentFragment as LandingPageView
    private val title get() = landingPage.requireView().findViewById<TextView>(R.id.title).text.toString()
    private val signInButton get() = landingPage.requireView().findViewById<Button>(R.id.coda_button)

    @Test
    fun launchShowsTheSplashThenOnlineAndTracksTheLaunch() {
        // The screen is not drawn yet, so it stays on the splash; making it visible and letting
        // 1.5 s pass moves it on.
        launch(drawn = false)
        assertEquals(LandingPageResult.SplashScreen, landingPage.getCurrentModel())
        controller!!.visible()
        idle(1500)
        assertEquals(LandingPageResult.Online, landingPage.getCurrentModel())
        assertEquals("Your docs, wherever you are", title)
        assertEquals("Sign in", signInButton.text.toString())
        // startProcess already drained the tracker before launch, so the single event here comes
        // from this start.
        assertTrue(trackedEvents().single() is Event.AppLaunched)
    }

    @Test
    fun launchWithoutNetworkShowsOffline() {
        connectivityManager.setDefaultNetworkActive(false)
        launch()
        idle(1500)
        assertEquals(LandingPageResult.Offline, landingPage.getCurrentModel())
        assertEquals("You are offline", title)
        assertEquals("Check connection", signInButton.text.toString())
    }

    @Test
    fun checkConnectionShowsCheckingThenTheNetworkState() {
        connectivityManager.setDefaultNetworkActive(false)
        launch()
        idle(1500)
        press(R.id.sign_in_button)
        assertEquals(LandingPageResult.CheckingConnection, landingPage.getCurrentModel())
        // The check ends within a second of looper time and falls back to Offline, because the
        // network is still inactive.
        idle(1000)
        assertEquals(LandingPageResult.Offline, landingPage.getCurrentModel())
    }

    @Test
    fun networkChangeUpdatesTheScreen() {
        connectivityManager.setDefaultNetworkActive(false)
        launch()
        idle(1500)
        connectivityManager.setDefaultNetworkActive(true)
        val network = activity.getSystemService(android.net.ConnectivityManager::class.java).allNetworks.first()
        // Delivers onAvailable to every callback the app registered, as the system does when a
        // network appears.
        connectivityManager.networkCallbacks.forEach { it.onAvailable(network) }
        idle(1000)
        assertEquals(LandingPageResult.Online, landingPage.getCurrentModel())
    }
}
