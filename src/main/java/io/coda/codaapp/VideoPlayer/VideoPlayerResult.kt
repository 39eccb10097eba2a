/*
 * The state the view renders: the URI to play, or null.
 */
package io.coda.codaapp.VideoPlayer

import android.net.Uri

data class VideoPlayerResult(
    val url: Uri?
)
