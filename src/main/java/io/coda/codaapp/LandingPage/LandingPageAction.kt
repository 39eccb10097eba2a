/*
 * User intents from the landing page; the actor answers each with a result or a delegate call.
 */
package io.coda.codaapp.LandingPage

import android.net.Uri

sealed class LandingPageAction {
    class LoginPressed : LandingPageAction()
    class CheckConnectionPressed : LandingPageAction()
    class PlayVideo(val url: Uri) : LandingPageAction()
    class TryExamplesPressed : LandingPageAction()
}
