/*
 * Acts as the actor's delegate and as a URI handler for the landing page. It builds child web and
 * video pods, navigates to them, and routes sign-in, examples and links into the web pod. Accepted
 * links wait in pendingLink until a web pod exists. userDidLogin, reached after a session check or
 * an SSO login, shows the web pod and loads that link or a fallback page. setupPod must run first
 * to wire up the delegate, the URI handler and the SSO callback.
 */
package io.coda.codaapp.LandingPage

import android.content.Intent
import android.net.Uri
import io.coda.codaapp.CodaNotificationManager
import io.coda.codaapp.Login.SSOAction
import io.coda.codaapp.Login.SSOActor
import io.coda.codaapp.Login.SSOResult
import io.coda.codaapp.R
import io.coda.codaapp.Session.CodaHost
import io.coda.codaapp.Session.SessionProvider
import io.coda.codaapp.VideoPlayer.VideoPlayerPod
import io.coda.codaapp.WebWrapper.WebWrapperPod
import io.coda.common.Services.UriHandler
import io.coda.pods.Pod

class LandingPagePod(override val actor: LandingPageActor,
                     private val ssoActor: SSOActor,
                     private val sessionProvider: SessionProvider,
                     private val notificationManager: CodaNotificationManager)
  : Pod<LandingPageAction, LandingPageResult>(actor), LandingPageDelegate, UriHandler {

  companion object {
    val key: String = "LandingPagePodKey"
  }

  private var videoPlayerPod: VideoPlayerPod? by registeredPod(VideoPlayerPod.key)
  private var webPod: WebWrapperPod? by  registeredPod(WebWrapperPod.key)

  override fun setupPod() {
    super.setupPod()
    actor.delegate = this
    services?.uriManager?.addHandler(this)
    ssoActor.onResult { result ->
      handleSSO(result)
    }
  }

  /**
   * Last accepted link not yet loaded; it is cleared only when loadPendingLinkIfNeeded hands it to
   * a web pod.
   */
  private var pendingLink: Uri? = null

  private fun userDidLogin() {
    presentWeb()
    loadInitialLink()
  }

  override fun showExamples() {
    presentWeb()
    handleUri(sessionProvider.host.url("/create"))
  }

  override fun performLogin() {
    presentWeb()
    handleUri(sessionProvider.host.url("/signin"))
  }

  fun performThirdPartyLogin(url: Uri) {
    ssoActor.perform(SSOAction.Login(url))
  }

  private fun presentWeb() {
    services?.also { services ->
      sessionProvider.ensureInfoConsent()
      // The pod is built and navigated to only once, but consent is ensured on every call.
      if (webPod == null) {
        val pod = services.podFactory.build(WebWrapperPod::class.java)
        pod.parent = this
        this.webPod = pod
        services.navController.navigate(R.id.action_landingPage_to_webWrapper)
      }
    }
  }

  /**
   * Both branches end with sendStatus, so the landing page shows the current status without the
   * debounce; relogin reopens the web pod on the sign-in page.
   */
  fun dismissWeb(relogin: Boolean = false) {
    if (webPod == null) {
      // no web pod is shown
      if (relogin) {
        performLogin()
      }
      actor.sendStatus()
    } else {
      services?.also { services ->
        webPod = null
        services.navController.popBackStack()
        if (relogin) {
          performLogin()
        }
        actor.sendStatus()
      }
    }
  }

  override fun playVideo(url: Uri)  {
    services?.also { services ->
      val pod = services.podFactory.build(VideoPlayerPod::class.java)
      pod.parent = this
      this.videoPlayerPod = pod
      services.navController.navigate(R.id.action_landingPage_to_videoPlayer)
      videoPlayerPod?.loadUrl(url)
    }
  }

  fun dismissVideoPlayer() {
    services?.also { services ->
      videoPlayerPod = null
      services.navController.popBackStack()
    }
  }

  fun closeApp() {
    webPod = null
    services?.finishActivity()
  }

  override fun cleanup() {
    videoPlayerPod = null
    webPod = null
  }

  override fun handleUri(uri: Uri?): Boolean {
    if (uri == null) {
      return false
    }
    // Only https links whose host CodaHost.fromDomain maps are accepted; anything else returns
    // false and is not stored.
    if (uri.scheme != "https") {
      return false
    }
    val host = uri.host ?: return false
    val remoteDomain = CodaHost.fromDomain(host) ?: return false

    pendingLink = uri

    // A link for another host switches the session host, drops the web pod and signs in again
    // there; the link waits again in place of the sign-in page and loads once the user is in.
    if (remoteDomain != sessionProvider.host) {
      sessionProvider.changeHost(remoteDomain)
      dismissWeb(true)
      // performLogin inside dismissWeb has already loaded the sign-in page and cleared
      // pendingLink, so the link is set again here.
      pendingLink = uri
      return true
    }

    // Same host: the link loads at once if a web pod exists; otherwise it waits for userDidLogin.
    loadPendingLinkIfNeeded()
    return true
  }

  private fun loadInitialLink() {
    if (pendingLink != null) {
      // a pending link has already been handled
      // don't replace it with the stored recent url
      loadPendingLinkIfNeeded()
    } else {
      // Falls back to the stored recent URL, then to /docs; both go through handleUri, so a recent
      // URL on another host still switches the session.
      val url = sessionProvider.recentUrl
      handleUri(url ?: sessionProvider.host.url("/docs"))
    }
  }

  private fun loadPendingLinkIfNeeded() {
    val webPod = this.webPod
    val uri = this.pendingLink
    if (webPod != null && uri != null) {
      // Cleared before loading, so each link loads once.
      pendingLink = null
      webPod.loadUrl(uri)
    }
  }

  override fun performInitialSessionCheck() {
    // Every completed check dismisses the splash; only a non-null session logs the user in.
    sessionProvider.checkSession { session ->
      actor.dismissSplashScreen()
      session?.also {
        userDidLogin()
      }
    }
  }

  private fun handleSSO(result: SSOResult) {
    // LoggedIn opens the web pod; LaunchLoginPage sends the login URI to whatever activity handles
    // ACTION_VIEW.
    when (result) {
      is SSOResult.HandledResponse -> {
        actor.dismissSplashScreen()
      }
      is SSOResult.LoggedIn -> {
        userDidLogin()
        notificationManager.onLogin()
      }
      is SSOResult.LaunchLoginPage -> {
        services?.also { services ->
          services.startActivity(Intent(Intent.ACTION_VIEW, result.loginUri))
        }
      }
    }
  }
}
