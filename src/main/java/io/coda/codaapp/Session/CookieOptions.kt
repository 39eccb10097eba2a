/*
 * Per-cookie settings; the default expiration interval is TenYearsInMs.
 */
package io.coda.codaapp.Session

data class CookieOptions(
  val expirationInterval: Long = TenYearsInMs,
  val httpOnly: Boolean = false
)
