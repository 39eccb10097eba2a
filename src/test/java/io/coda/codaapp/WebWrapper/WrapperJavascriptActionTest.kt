/*
 * Checks how WrapperJavascriptAction.from turns a page's JSON message into a typed action, reading
 * each message's own field: url, enable or darkModeState.
 */
package io.coda.codaapp.WebWrapper

import android.net.Uri
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WrapperJavascriptActionTest {
    private fun from(json: String) = WrapperJavascriptAction.from(json)

    @Test
    fun readsEachMessageShape() {
        val signIn = from("""{"name":"signInWithThirdPartyProvider","url":"/login?x=1"}""")
        assertEquals(Uri.parse("/login?x=1"), (signIn as WrapperJavascriptAction.SignInWithThirdPartyProvider).url)
        assertTrue((from("""{"name":"enableDisableBackButton","enable":true}""") as WrapperJavascriptAction.EnableDisableBackButton).enabled)
        assertEquals(false, (from("""{"name":"enableDisableNotification","enable":false}""") as WrapperJavascriptAction.EnableDisableNotification).enabled)
        assertEquals(DarkModeState.Auto, (from("""{"name":"selectDarkModeState","darkModeState":"Auto"}""") as WrapperJavascriptAction.SelectDarkModeState).darkModeState)
        // A darkModeState not spelled like a state name, here lowercase "on", reads as Off rather
        // than failing.
        assertEquals(DarkModeState.Off, (from("""{"name":"selectDarkModeState","darkModeState":"on"}""") as WrapperJavascriptAction.SelectDarkModeState).darkModeState)
        assertTrue(from("""{"name":"startLogout"}""") is WrapperJavascriptAction.StartLogout)
        assertTrue(from("""{"name":"logout"}""") is WrapperJavascriptAction.Logout)
        // An unrecognised name is not an error; it gives Unknown, which keeps the name.
        assertEquals("newThing", (from("""{"name":"newThing"}""") as WrapperJavascriptAction.Unknown).name)
    }

    /**
     * A known name whose required field is absent throws JSONException instead of falling back to
     * Unknown.
     */
    @Test(expected = JSONException::class)
    fun malformedMessageThrows() {
        from("""{"name":"enableDisableBackButton"}""")
    }
}
