package io.coda.codaapp.Session

internal val TAG = StandardSessionProvider::class.java.simpleName

/**
 * Begins with a slash, like the OAuth paths passed to CodaHost.url.
 */
internal val notificationAllTokensPath = "/internalAppApi/account/notificationTokens"

internal val csrfTokenHeaderKey = "X-Csrf-Token"
internal val originKey = "Origin"
internal val loggingEndpointPath = "/logging/log"
