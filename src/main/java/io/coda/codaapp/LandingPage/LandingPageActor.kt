/*
 * Turns landing-page actions and network changes into results for the view, and hands login, video
 * and example requests to a delegate. Status results pass through a one-second debounce on one
 * shared Handler, so a burst of network events or taps yields a single result. sendStatus skips
 * the wait and cancels any pending post. start triggers the session check only if the delegate is
 * already set.
 */
package io.coda.codaapp.LandingPage

import android.os.Handler
import io.coda.common.Services.NetworkConnectionHandler
import io.coda.common.Services.NetworkConnectionMonitor
import io.coda.common.Services.NetworkStatus
import io.coda.pods.PodActor

private val TAG = LandingPageActor::class.java.simpleName

class LandingPageActor(private val networkConnectionMonitor: NetworkConnectionMonitor)
  : PodActor<LandingPageAction, LandingPageResult>(), NetworkConnectionHandler {
  var delegate: LandingPageDelegate? = null

  /**
   * Until dismissSplashScreen runs, every status result is SplashScreen, whatever the network
   * says.
   */
  private var showingSplashScreen = true

  private val handler = Handler()

  /**
   * Evaluated at construction, while the splash flag is still true, so this is always
   * SplashScreen.
   */
  override val initialResult: LandingPageResult = landingPageResult

  override fun perform(action: LandingPageAction) {
    when(action) {
      is LandingPageAction.LoginPressed -> {
        send(LandingPageResult.LoggingIn)
        delegate?.performLogin()
      }
      is LandingPageAction.CheckConnectionPressed -> {
        send(LandingPageResult.CheckingConnection)
        sendDebouncedStatus()
      }
      is LandingPageAction.PlayVideo -> delegate?.playVideo(action.url)
      is LandingPageAction.TryExamplesPressed -> delegate?.showExamples()
    }
  }

  override fun start() {
    networkConnectionMonitor.addHandler(this)
    delegate?.performInitialSessionCheck()
  }

  override fun handleNetworkStatus(networkStatus: NetworkStatus) {
    sendDebouncedStatus()
  }

  fun dismissSplashScreen() {
    showingSplashScreen = false
    sendDebouncedStatus()
  }

  fun sendDebouncedStatus() {
    // Cancels the earlier pending post: for example, three calls within a second send one result a
    // second after the last call.
    handler.removeCallbacksAndMessages(null)
    handler.postDelayed({
      sendStatus()
    }, 1000L)
  }

  fun sendStatus() {
    handler.removeCallbacksAndMessages(null)
    send(landingPageResult)
  }

  private val landingPageResult: LandingPageResult get() {
    return if (showingSplashScreen) {
      LandingPageResult.SplashScreen
    } else {
      when (networkStatus) {
        NetworkStatus.Online -> LandingPageResult.Online
        NetworkStatus.Offline -> LandingPageResult.Offline
      }
    }
  }

  private val networkStatus: NetworkStatus get() {
    return networkConnectionMonitor.networkStatus
  }
}
