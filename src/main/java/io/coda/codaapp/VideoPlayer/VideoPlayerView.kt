/*
 * Plays the URI from each VideoPlayerResult in an ExoPlayer shown in the fragment's layout.
 * onViewCreated builds the player, and render starts any URI it has not loaded yet from the
 * beginning. onStart prepares the player and onStop stops it, keeping the window, position and
 * play flag in between, until onDestroyView releases it. These values and the last URI also pass
 * through the saved instance state, and back presses go to the actor as Back actions.
 */
package io.coda.codaapp.VideoPlayer

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import io.coda.codaapp.R
import io.coda.pods.PodFragment

class VideoPlayerView : PodFragment<VideoPlayerResult, VideoPlayerAction>() {

    override val key: String = VideoPlayerPod.key

    /**
     * The URI now in the player. buildMediaResource reads it, so it must be set before startVideo
     * runs.
     */
    private var lastLoadedUrl: Uri? = null
    private lateinit var videoPlayer: SimpleExoPlayer
    /**
     * Window index, position in milliseconds and play flag saved by onStop, then applied by the
     * next startVideo.
     */
    private var window = 0
    private var position = 0L
    private var playWhenReady = true

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("lastLoadedUrl", lastLoadedUrl?.toString())
        outState.putInt("window", window)
        outState.putLong("position", position)
        outState.putBoolean("playWhenReady", playWhenReady)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // With a null bundle the fallbacks below apply. With a bundle that lacks a key, Bundle's
        // getters give 0, 0L or false instead.
        val lastLoadedUrlString = savedInstanceState?.getString("lastLoadedUrl")
        lastLoadedUrl = if (lastLoadedUrlString != null) Uri.parse(lastLoadedUrlString) else null
        window = savedInstanceState?.getInt("window") ?: 0
        position = savedInstanceState?.getLong("position") ?: 0L
        playWhenReady = savedInstanceState?.getBoolean("playWhenReady") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? = inflater.inflate(R.layout.fragment_video_player, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val trackSelector = DefaultTrackSelector()
        val initializedVideoPlayer = SimpleExoPlayer.Builder(requireContext()).setTrackSelector(trackSelector).build()
        val videoView = requireView().findViewById<PlayerView>(R.id.video_player_view)
        videoView.player = initializedVideoPlayer
        videoPlayer = initializedVideoPlayer
    }

    override fun onStart() {
        super.onStart()

        // Before the actor has sent a URL there is nothing to prepare; render starts it then.
        if (lastLoadedUrl != null) startVideo()
    }

    override fun onStop() {
        super.onStop()
        // Read before stop, so the next onStart resumes at the same point.
        position = videoPlayer.currentPosition
        window = videoPlayer.currentWindowIndex
        playWhenReady = videoPlayer.playWhenReady
        videoPlayer.stop()
    }

    /**
     * The player is only stopped in onStop and is kept until here, so onStart can prepare it
     * again. It goes with the view it was made for.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        videoPlayer.release()
    }

    /**
     * Back is not handled here; the actor receives it and calls its delegate's finished.
     */
    override fun onBackPressed(): Boolean {
        send(VideoPlayerAction.Back())
        return true
    }

    override fun render(model: VideoPlayerResult) {
        super.render(model)

        val url = model.url
        // Example: after a rotation, lastLoadedUrl is restored to the same URI the model holds, so
        // this is skipped and onStart resumes at the saved position. A different URI resets the
        // position to zero and restarts.
        if (url != null && (lastLoadedUrl == null || lastLoadedUrl != url)) {
            lastLoadedUrl = url
            // A new video starts from the beginning, not at the saved point of the last one.
            window = 0
            position = 0L
            startVideo()
        }
    }

    private fun startVideo() {
        // Preparing with a new source resets the position, so seekTo must come after it to reach
        // the saved point.
        videoPlayer.prepare(buildMediaResource())
        videoPlayer.playWhenReady = playWhenReady
        videoPlayer.seekTo(window, position)
    }

    private fun buildMediaResource(): ProgressiveMediaSource {
        val userAgent = Util.getUserAgent(requireContext(), getString(R.string.app_name))
        // startVideo is only called once lastLoadedUrl is set, either by onStart's check or by
        // render, so the non-null assertion holds.
        return ProgressiveMediaSource.Factory(DefaultDataSourceFactory(requireContext(), userAgent)).createMediaSource(lastLoadedUrl!!)
    }
}
