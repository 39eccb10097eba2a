package io.coda.codaapp

/**
 * Log tag derived from the class name, so it follows a rename.
 */
internal val LoginResponseActivityTag = LoginResponseActivity::class.java.simpleName
