/*
 * Runs an OAuth authorization-code login with a PKCE S256 challenge. perform builds the login page
 * URL, whose continueTo parameter carries the authorize request, stores the verifier in
 * codeVerifier and sends LaunchLoginPage. The redirect returns through handleUri, registered with
 * uriManager on construction, which posts the code and verifier to the token endpoint; on success
 * the access token goes into the session provider and LoggedIn is sent. Only the latest verifier
 * is kept, so perform must run before the redirect is handled.
 */
package io.coda.codaapp.Login

import android.net.Uri
import android.util.Base64
import io.coda.codaapp.HttpClient
import io.coda.codaapp.Session.CodaHost
import io.coda.codaapp.Session.SessionProvider
import io.coda.common.Services.UriHandler
import io.coda.common.Services.UriManager
import io.coda.pods.PodActor
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

private val TAG = SSOActor::class.java.simpleName

class SSOActor(
  val httpClient: HttpClient,
  val sessionProvider: SessionProvider,
  val uriManager: UriManager
): PodActor<SSOAction, SSOResult>(), UriHandler {

  /**
   * While this is null, getSessionFromToken returns without sending any request.
   */
  var codeVerifier: String? = null

  companion object {
    // TODO: make const val
    val OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID"
    val OAUTH_TOKEN_PATH = "/auth/oauth2/token"
    val OAUTH_RESPONSE_TYPE = "code"
    val OAUTH_GRANT_TYPE = "authorization_code"
    val OAUTH_REDIRECT_URI = "io.coda://auth"
    val OAUTH_AUTHORIZE_PATH = "/auth/oauth2/authorize"
    val PKCE_VERIFIER_RAW_LENGTH = 96
    /**
     * The 96 raw bytes form 32 groups of three, so base64 gives 32 × 4 = 128 characters with no
     * padding.
     */
    val PKCE_VERIFIER_BASE64_LENGTH = (PKCE_VERIFIER_RAW_LENGTH / 3) * 4
    val PKCE_BASE64_ENCODE_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    val PKCE_METHOD = "S256"
  }

  init {
    uriManager.addHandler(this)
  }

  override fun perform (action: SSOAction) {
    when (action) {
      is SSOAction.Login -> {
        val urlBuilder: Uri.Builder = action.url.buildUpon()

        if (action.url.isRelative) {
          val baseUrl = sessionProvider.host.url("")
          urlBuilder.scheme(baseUrl.scheme).encodedAuthority(baseUrl.encodedAuthority)
        }

        // Every query parameter except continueTo is copied back, so any incoming continueTo is
        // replaced by the authorize URI below.
        urlBuilder.clearQuery()
        for (arg in action.url.queryParameterNames) {
          if (arg != "continueTo") {
            urlBuilder.appendQueryParameter(arg, action.url.getQueryParameter(arg))
          }
        }

        val verifier = generateRandomCodeVerifier()
        val challenge = generateCodeChallenge(verifier)
        codeVerifier = verifier
        urlBuilder.appendQueryParameter("continueTo", generateAuthorizeURI(challenge).toString())

        val url = urlBuilder.build()
        send(SSOResult.LaunchLoginPage(url))
      }
    }
  }

  override fun handleUri(uri: Uri?): Boolean {
    // Notify that new intent was handled
    this.send(SSOResult.HandledResponse())

    // if host is auth then parse oauth response into internal pod
    if (uri != null && uri.host == "auth") {
      // A redirect to the auth host without a code parameter is still reported as handled, but it
      // starts no token exchange.
      val code = uri.getQueryParameter(OAUTH_RESPONSE_TYPE)
      if (code != null) {
        getSessionFromToken(code)
      }
      return true
    }
    return false
  }

  private fun getSessionFromToken(code: String) {
    val verifier = codeVerifier ?: return
    val queryArguments = mapOf(
      "grant_type" to OAUTH_GRANT_TYPE,
      "code" to code,
      "redirect_uri" to OAUTH_REDIRECT_URI,
      "client_id" to OAUTH_CLIENT_ID,
      "code_verifier" to verifier
    )
    this.httpClient.post(
      this.sessionProvider.host.url(OAUTH_TOKEN_PATH),
      this.sessionProvider.commonHeaders,
      queryArguments
    ) {
      val token = JSONObject(it ?: return@post).getString("access_token")
      if (token != null) {
        this.sessionProvider.sessionToken = token
        send(SSOResult.LoggedIn())
      }
    }
  }

  private fun generateAuthorizeURI(codeChallenge: String): Uri {
    // The URI has a path but no scheme or host, so continueTo is a relative URI on the same server
    // as the login page.
    return Uri.Builder().path(OAUTH_AUTHORIZE_PATH)
      .appendQueryParameter("client_id",OAUTH_CLIENT_ID)
      .appendQueryParameter("redirect_uri",OAUTH_REDIRECT_URI)
      .appendQueryParameter("response_type",OAUTH_RESPONSE_TYPE)
      .appendQueryParameter("code_challenge_method",PKCE_METHOD)
      .appendQueryParameter("code_challenge",codeChallenge)
      .build()
  }

  private fun generateCodeChallenge(verifier: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The verifier is base64url text, so ISO-8859-1 gives one byte per character; the 32-byte
    // SHA-256 digest encodes to 43 characters.
    digest.update(verifier.toByteArray(Charsets.ISO_8859_1))
    return Base64.encodeToString(digest.digest(), PKCE_BASE64_ENCODE_FLAGS)
  }

  private fun generateRandomCodeVerifier(): String {
    val secureRandom = SecureRandom()
    val bytes = ByteArray(PKCE_VERIFIER_RAW_LENGTH)
    secureRandom.nextBytes(bytes)
    val verifier = Base64.encodeToString(bytes, PKCE_BASE64_ENCODE_FLAGS)
    if (verifier.length != PKCE_VERIFIER_BASE64_LENGTH) {
      throw RuntimeException("Generated incorrect code_verifier")
    }
    return verifier
  }
}
