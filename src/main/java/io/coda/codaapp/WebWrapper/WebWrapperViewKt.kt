package io.coda.codaapp.WebWrapper

/**
 * Log tag from the class name, which gives "WebWrapperView".
 */
private val TAG = WebWrapperView::class.java.simpleName
