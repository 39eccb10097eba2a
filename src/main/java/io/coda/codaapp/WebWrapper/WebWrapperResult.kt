package io.coda.codaapp.WebWrapper

import android.net.Uri
import io.coda.codaapp.Session.CodaHost

/**
 * Only targetUrl may be null; every other field is required.
 */
data class WebWrapperResult(val host: CodaHost,
                            val targetUrl: Uri?,
                            val fullscreen: Boolean,
                            val actionResult: OutstandingResults,
                            val darkModeState: DarkModeState)
