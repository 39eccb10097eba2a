/*
 * Shared request codes and log tag, plus a service interface that adds a session provider to the
 * pod services.
 */
package io.coda.codaapp

import io.coda.codaapp.Session.SessionProvider
import io.coda.pods.PodServices

internal const val LOCATION_REQUEST_CODE = 100
internal const val FILE_CHOOSER_REQUEST_CODE = 101
internal const val WRITE_STORAGE_REQUEST_CODE = 102
internal val TAG: String = AppServices::class.java.simpleName

interface Services : PodServices {
  val sessionProvider: SessionProvider
}
