package io.coda.codaapp.VideoPlayer

import android.view.KeyEvent
import android.widget.Button
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import io.coda.codaapp.AppTest
import io.coda.codaapp.LandingPage.LandingPageView
import io.coda.codaapp.R
import io.coda.viewcomponents.CodaButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoPlayerTest : AppTest() {
    @Test
    fun videoButtonPlaysTheIntroVideoAndBackReturns() {
        launch()
        idle(1500)
        activity.findViewById<CodaButton>(R.id.intro_video_button).findViewById<Button>(R.id.coda_button).performClick()
        idle()
        assertTrue(currentFragment is VideoPlayerView)
        val player = activity.findViewById<PlayerView>(R.id.video_player_view).player!!
        // Prepared: the player asks the app's host for the video, which the stand-in backend lacks.
        // The player's own thread runs on the host's clock, so the clock moves while waiting.
        waitFor { idle(100); player.playerError != null }
        val failure = player.playerError!!.sourceException as HttpDataSource.InvalidResponseCodeException
        assertEquals(404, failure.responseCode)
        assertEquals(activity.getString(R.string.intro_video_url), failure.dataSpec.uri.toString())

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(currentFragment is LandingPageView)
    }
}
