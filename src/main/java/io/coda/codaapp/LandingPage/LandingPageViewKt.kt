package io.coda.codaapp.LandingPage

/**
 * The tag is the class's simple name, so it follows a rename.
 */
private val TAG: String = LandingPageView::class.java.simpleName
