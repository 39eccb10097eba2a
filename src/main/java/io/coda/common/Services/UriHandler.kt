/*
 * Returning true claims the URI and stops StandardUriManager from offering it to later handlers.
 */
package io.coda.common.Services

import android.net.Uri

interface UriHandler {
    fun handleUri(uri: Uri?): Boolean
}
