/*
 * Connects the video player actor to a LandingPagePod parent. setupPod makes this pod the actor's
 * delegate, so a Back action reaches finished and asks the parent to dismiss the player, while
 * loadUrl hands a URI to the actor.
 */
package io.coda.codaapp.VideoPlayer

import android.net.Uri

import io.coda.codaapp.LandingPage.LandingPagePod
import io.coda.pods.Pod

class VideoPlayerPod(override val actor: VideoPlayerActor) :
        Pod<VideoPlayerAction, VideoPlayerResult>(actor), VideoPlayerDelegate {

    companion object {
        val key: String = "VideoPlayerPodKey"
    }

    var parent: LandingPagePod? = null

    override fun setupPod() {
        super.setupPod()
        actor.delegate = this
    }

    override fun cleanup() {}

    override fun finished() {
        parent?.dismissVideoPlayer()
    }

    fun loadUrl(url:Uri) {
        actor.perform(VideoPlayerAction.LoadUrl(url))
    }
}
