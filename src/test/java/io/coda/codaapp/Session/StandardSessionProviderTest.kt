/*
 * Checks StandardSessionProvider.shared after the app launches before each test. The session token
 * reads back and is stored as the auth_session cookie for Prod. recentUrl keeps only /docs or /d/
 * pages on the current host while signed in, and it reads null after changeHost.
 */
package io.coda.codaapp.Session

import android.net.Uri
import io.coda.codaapp.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class StandardSessionProviderTest : AppTest() {
    private val provider = StandardSessionProvider.shared

    @Before
    fun launchApp() {
        launch()
    }

    @Test
    fun sessionTokenRoundTripsThroughTheCookieStore() {
        provider.sessionToken = "session-1"
        assertEquals("session-1", provider.sessionToken)
        assertEquals("session-1", StandardCookieStore.shared.getCookie(CodaHost.Prod, "auth_session"))
        provider.sessionToken = null
        assertNull(provider.sessionToken)
    }

    @Test
    fun recentUrlKeepsOnlyDocsOnTheHostWhileSignedIn() {
        provider.recentUrl = Uri.parse("https://coda.io/d/doc-1")
        // Set while signed out, the URL is not kept.
        assertNull("signed out", provider.recentUrl)
        provider.sessionToken = "session-1"
        // Each of these fails a different rule: a page that is not a doc, another Coda host, and a
        // domain that is not a Coda host.
        for (url in listOf("https://coda.io/signin", "https://staging.coda.io/d/doc-1", "https://example.com/docs")) {
            provider.recentUrl = Uri.parse(url)
            assertNull(url, provider.recentUrl)
        }
        provider.recentUrl = Uri.parse("https://coda.io/docs")
        assertEquals(Uri.parse("https://coda.io/docs"), provider.recentUrl)
        provider.recentUrl = Uri.parse("https://coda.io/d/doc-1")
        assertEquals(Uri.parse("https://coda.io/d/doc-1"), provider.recentUrl)
        provider.changeHost(CodaHost.Staging)
        assertNull("another host", provider.recentUrl)
    }
}
