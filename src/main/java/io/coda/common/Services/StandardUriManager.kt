/*
 * Passes a URI, possibly null, to the handlers in the order they were added until one returns
 * true; later handlers then never see it.
 */
package io.coda.common.Services

import android.net.Uri

class StandardUriManager : UriManager {
    private val uriHandlers: MutableList<UriHandler> = mutableListOf()

    override fun addHandler(handler: UriHandler) {
        // Adding a handler that is already present, compared by equals, leaves the list unchanged.
        val index = uriHandlers.indexOf(handler)

        if (index == -1) {
            uriHandlers.add(handler)
        }
    }

    override fun removeHandler(handler: UriHandler) {
        val index = uriHandlers.indexOf(handler)

        if (index != -1) {
            uriHandlers.removeAt(index)
        }
    }

    override fun handleUri(uri: Uri?) {
        for (handler in uriHandlers) {
            if (handler.handleUri(uri)) {
                return
            }
        }
    }

    override fun cleanup() {
        uriHandlers.clear()
    }

    companion object {
        val shared: StandardUriManager = StandardUriManager()
    }
}
