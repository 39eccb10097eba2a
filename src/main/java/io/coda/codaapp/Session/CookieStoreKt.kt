package io.coda.codaapp.Session

/**
 * Uses 365-day years: 315,360,000,000 ms; the Long literal keeps this from overflowing Int.
 */
val TenYearsInMs: Long = 1000L * 60 * 60 * 24 * 365 * 10 // 10 years
