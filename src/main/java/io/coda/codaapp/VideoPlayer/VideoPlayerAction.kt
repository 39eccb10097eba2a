/*
 * The two actions the video player handles: load a URI, or go back.
 */
package io.coda.codaapp.VideoPlayer

import android.net.Uri

sealed class VideoPlayerAction {
    class LoadUrl(val url: Uri) : VideoPlayerAction()
    class Back : VideoPlayerAction()
}
