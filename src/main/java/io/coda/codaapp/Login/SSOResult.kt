/*
 * Events the SSO actor sends to drive and finish the login flow.
 */
package io.coda.codaapp.Login

import android.net.Uri

sealed class SSOResult {
  class LaunchLoginPage(val loginUri: Uri) : SSOResult()
  class HandledResponse() : SSOResult()
  class LoggedIn() : SSOResult()
}
