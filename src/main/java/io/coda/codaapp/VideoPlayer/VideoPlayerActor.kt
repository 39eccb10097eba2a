/*
 * Turns video player actions into results. LoadUrl stores its URI and sends a result carrying it,
 * while Back sends no result and only calls the delegate's finished.
 */
package io.coda.codaapp.VideoPlayer

import android.net.Uri

import io.coda.pods.PodActor

class VideoPlayerActor : PodActor<VideoPlayerAction, VideoPlayerResult>() {
    override val initialResult: VideoPlayerResult = VideoPlayerResult(null)

    var delegate: VideoPlayerDelegate? = null
    /**
     * Null until the first LoadUrl, matching the null URI in initialResult.
     */
    private var currentUri: Uri? = null

    override fun perform(action: VideoPlayerAction) {
        if (action is VideoPlayerAction.Back) {
            delegate?.finished()
        } else if (action is VideoPlayerAction.LoadUrl) {
            currentUri = action.url
            sendResult()
        }
    }

    private fun sendResult() {
        send(VideoPlayerResult(currentUri))
    }
}
