/*
 * Presses the landing page's intro video button and checks that the video player screen gives the
 * player the intro_video_url resource. It then waits until playback is ready and then ended, with
 * no player error, and checks that back returns to the landing page.
 */
package io.coda.codaapp.VideoPlayer

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import io.coda.codaapp.AppTest
import io.coda.codaapp.LandingPage.LandingPageView
import io.coda.codaapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoPlayerTest : AppTest() {
    @Test
    fun videoButtonPlaysTheIntroVideoAndBackReturns() {
        launch()
        // Lets the landing page run for 1500 ms on the clock before its button is pressed.
        idle(1500)
        press(R.id.intro_video_button)
        assertTrue(currentFragment is VideoPlayerView)
        val player = activity.findViewById<PlayerView>(R.id.video_player_view).player as SimpleExoPlayer
        assertEquals(activity.getString(R.string.intro_video_url), player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // The player's own thread runs on the host's clock, so the clock moves while waiting.
        waitFor { idle(100); player.playbackState == Player.STATE_READY || player.playerError != null }
        assertNull(player.playerError)
        // Each wait also stops on a player error, so a failed load ends the loop and the following
        // assertNull reports the error instead of waiting on.
        waitFor { idle(100); player.playbackState == Player.STATE_ENDED || player.playerError != null }
        assertNull(player.playerError)

        back()
        assertTrue(currentFragment is LandingPageView)
    }
}
