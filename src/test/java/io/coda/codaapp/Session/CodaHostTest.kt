/*
 * Checks how CodaHost builds URLs and matches domains: Dev URLs carry port 8080 and the query
 * parameters, and contains matches by host, so a relative Uri never matches. fromDomain gives null
 * for a domain that is not a Coda host.
 */
package io.coda.codaapp.Session

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodaHostTest {
    @Test
    fun urlsAndDomains() {
        assertEquals("https://dev.coda.io:8080/docs?a=b", CodaHost.Dev.url("/docs", mapOf("a" to "b")).toString())
        assertEquals("https://coda.io/signin", CodaHost.Prod.url("/signin").toString())
        assertTrue(CodaHost.Dev.contains(Uri.parse("https://dev.coda.io/d/x")))
        assertFalse(CodaHost.Prod.contains(Uri.parse("https://staging.coda.io/d/x")))
        assertFalse(CodaHost.Prod.contains(Uri.parse("/d/x")))
        assertEquals(CodaHost.Head, CodaHost.fromDomain("head.coda.io"))
        assertNull(CodaHost.fromDomain("example.com"))
    }
}
