/*
 * Lets the actor report that switching ended and whether the host changed.
 */
package io.coda.codaapp.EnvSwitcher

interface EnvSwitcherDelegate {
    fun finished(didChange: Boolean)
}
