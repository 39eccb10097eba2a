/*
 * Tests sign-in through a third-party provider. The page's message makes the app open a coda.io
 * login page outside the app. The browser's redirect back through LoginResponseActivity then leads
 * to a session cookie, the logged-in preference and the push token registered for that session. A
 * refused or missing code must leave all of these untouched.
 */
package io.coda.codaapp.Login

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import io.coda.codaapp.AppTest
import io.coda.codaapp.LoginPrefKey
import io.coda.codaapp.R
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import stubs.BackendServer
import stubs.PlayServices

class ThirdPartySignInTest : AppTest() {
    private lateinit var loginPage: Uri
    private lateinit var pushToken: String

    @Before
    fun openSignInAndAskForThirdPartyLogin() {
        pushToken = PlayServices.issueTokens(RuntimeEnvironment.getApplication()).getValue("[DEFAULT]")
        openSignInPage()
        // Firebase delivers the token on its own threads; waiting here makes it known before
        // login, and the round trip's last assertion depends on that.
        waitForPushToken(pushToken)
        postFromPage("""{"name":"signInWithThirdPartyProvider","url":"/login/google?mode=app&continueTo=/elsewhere"}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        loginPage = started.data!!
    }

    private val sessionCookie get() = CookieManager.getInstance().getCookie("https://coda.io")
        ?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("auth_session=") }

    @Test
    fun signInRoundTripStoresTheSessionAndShowsDocs() {
        assertEquals("https", loginPage.scheme)
        assertEquals("coda.io", loginPage.host)
        assertEquals("app", loginPage.getQueryParameter("mode"))
        assertEquals(1, loginPage.getQueryParameters("continueTo").size)
        // The browser: the login page sends the user on to continueTo, which redirects to the app.
        val connection = followLoginPage(loginPage)
        // 302 is the backend's redirect, left unfollowed because followLoginPage turns redirects
        // off, so its Location can be opened as the browser would.
        assertEquals(302, connection.responseCode)
        openFromBrowser(connection.getHeaderField("Location"))

        // The session comes from requests that run on background threads, so the cookie is polled
        // for rather than read at once.
        waitFor { sessionCookie != null }
        idle()
        val token = sessionCookie!!.substringAfter("=")
        assertTrue(token in BackendServer.host("coda.io").sessions)
        assertTrue(currentFragment is WebWrapperView)
        assertEquals("https://coda.io/docs", loadedUrl)
        assertTrue(notificationPrefs.getBoolean(LoginPrefKey, false))
        waitForRequests()
        assertEquals(listOf(pushToken), BackendServer.host("coda.io").notificationTokens[token])
    }

    @Test
    fun refusedCodeChangesNothing() {
        openFromBrowser("io.coda://auth?code=unknown-code")
        waitForRequests()
        // A redirect with no code at all is tried too.
        openFromBrowser("io.coda://auth")
        waitForRequests()
        assertNull(sessionCookie)
        assertEquals("https://coda.io/signin", loadedUrl)
        assertFalse(notificationPrefs.getBoolean(LoginPrefKey, false))
    }
}
