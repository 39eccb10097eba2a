/*
 * Work the landing-page actor hands off: session check, login, video playback and examples.
 */
package io.coda.codaapp.LandingPage

import android.net.Uri

interface LandingPageDelegate {
  fun performInitialSessionCheck()
  fun performLogin()
  fun playVideo(url: Uri)
  fun showExamples()
}
