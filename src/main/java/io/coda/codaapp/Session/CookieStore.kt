/*
 * An OkHttp cookie jar that can also read, write and remove a named cookie for a given host.
 */
package io.coda.codaapp.Session

import okhttp3.CookieJar

val TenYearsInMs: Long = 1000L * 60 * 60 * 24 * 365 * 10 // 10 years

interface CookieStore: CookieJar {
  fun getCookie(host: CodaHost?, name: String): String?

  fun setCookie(host: CodaHost?, name: String, value: String, options: CookieOptions = CookieOptions())

  fun removeCookie(host: CodaHost?, name: String)
}
