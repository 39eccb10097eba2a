package io.coda.codaapp.Session

import okhttp3.CookieJar

/**
 * Being a CookieJar, an implementation can also serve OkHttp.
 */
interface CookieStore: CookieJar {
  fun getCookie(host: CodaHost?, name: String): String?

  fun setCookie(host: CodaHost?, name: String, value: String, options: CookieOptions = CookieOptions())

  fun removeCookie(host: CodaHost?, name: String)
}
