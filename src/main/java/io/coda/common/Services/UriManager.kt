/*
 * Contract for registering UriHandler instances and routing incoming URIs to them.
 */
package io.coda.common.Services

import android.net.Uri

interface UriManager {
    fun addHandler(handler: UriHandler)
    fun cleanup()
    fun handleUri(uri: Uri?)
    fun removeHandler(handler: UriHandler)
}
