/*
 * Tests the environment switcher that the page opens with a switchEnvironments message. Each test
 * starts on the sign-in page with Staging picked in the spinner but not yet applied. It then
 * either confirms with the toolbar's done action or leaves with Back.
 */
package io.coda.codaapp.EnvSwitcher

import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import io.coda.codaapp.AppTest
import io.coda.codaapp.LandingPage.LandingPageView
import io.coda.codaapp.R
import io.coda.codaapp.Session.CodaHost
import io.coda.codaapp.Session.StandardSessionProvider
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class EnvSwitcherTest : AppTest() {
    private val spinner get() = activity.findViewById<Spinner>(R.id.env_spinner)

    @Before
    fun openSwitcher() {
        openSignInPage()
        postFromPage("""{"name":"switchEnvironments"}""")
        assertTrue(currentFragment is EnvSwitcherView)
        assertEquals(listOf("Prod", "Staging", "Head", "Dev"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() })
        assertEquals(0, spinner.selectedItemPosition)
        // Index 1 is Staging in the order asserted above; picking it alone does not change the
        // host.
        spinner.setSelection(1)
        idle()
    }

    @Test
    fun doneSwitchesTheHostAndReturnsHome() {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.done, 0)
        idle()
        assertEquals(CodaHost.Staging, StandardSessionProvider.shared.host)
        assertTrue(currentFragment is LandingPageView)
    }

    @Test
    fun backChangesNothing() {
        back()
        // The host is still Prod, the value before any switch, so the Staging selection was
        // dropped.
        assertEquals(CodaHost.Prod, StandardSessionProvider.shared.host)
        assertTrue(currentFragment is WebWrapperView)
    }
}
