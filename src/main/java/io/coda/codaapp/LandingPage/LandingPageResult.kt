/*
 * States the landing page renders, plus one check that groups Offline and CheckingConnection.
 */
package io.coda.codaapp.LandingPage

enum class LandingPageResult {
  SplashScreen,
  CheckingConnection,
  Offline,
  Online,
  LoggingIn;

  val isOfflineOrChecking: Boolean get() =
    this == CheckingConnection || this == Offline
}
