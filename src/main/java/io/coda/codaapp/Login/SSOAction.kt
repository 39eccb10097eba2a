/*
 * Actions sent to the SSO actor; Login carries the login page URL.
 */
package io.coda.codaapp.Login

import android.net.Uri

sealed class SSOAction {
  class Login(val url: Uri) : SSOAction()
}
