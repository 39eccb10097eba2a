/*
 * Holds the landing page's current result as an observable field, starting at the splash screen.
 */
package io.coda.codaapp

import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import io.coda.codaapp.LandingPage.LandingPageResult

class LandingPageViewModel: ViewModel() {
    var result = ObservableField<LandingPageResult>(LandingPageResult.SplashScreen)
}
