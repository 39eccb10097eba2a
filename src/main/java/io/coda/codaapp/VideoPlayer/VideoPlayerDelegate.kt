/*
 * Callback through which the actor reports that Back was performed.
 */
package io.coda.codaapp.VideoPlayer

interface VideoPlayerDelegate {
    fun finished()
}
