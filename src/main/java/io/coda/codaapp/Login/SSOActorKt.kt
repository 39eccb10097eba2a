package io.coda.codaapp.Login

/**
 * Holds the simple class name, "SSOActor".
 */
private val TAG = SSOActor::class.java.simpleName
