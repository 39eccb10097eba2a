/*
 * Contract for the app's session: the selected host with its common headers, the session token,
 * push-token registration, session checks and logging. SSOActor resolves relative login URLs and
 * the token endpoint against host, sends commonHeaders with the token request and stores the
 * access token in sessionToken.
 */
package io.coda.codaapp.Session

import android.net.Uri
import io.coda.codaapp.CodaNotificationManager

internal val TAG = StandardSessionProvider::class.java.simpleName

internal val notificationAllTokensPath = "/internalAppApi/account/notificationTokens"

internal val csrfTokenHeaderKey = "X-Csrf-Token"
internal val originKey = "Origin"
internal val loggingEndpointPath = "/logging/log"

interface SessionProvider {
  fun registerToken (token: String, completion: ((Boolean) -> Unit))
  fun deRegisterToken (token: String, completion: ((Boolean) -> Unit))

  fun checkSession (completion: (String?) -> Unit)
  fun getTokens (completion: (ArrayList<String>?) -> Unit)

  var recentUrl: Uri?
  var sessionToken: String?

  val validHosts: List<CodaHost>
  val host: CodaHost

  val commonHeaders: HashMap<String, String>

  var notificationManager: CodaNotificationManager?

  fun changeHost (newHost: CodaHost)

  fun logWarn (message: String)
  fun ensureInfoConsent()
}
