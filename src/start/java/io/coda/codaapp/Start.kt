package io.coda.codaapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import io.coda.codaapp.LandingPage.LandingPageView
import io.coda.codaapp.Session.CodaHost
import java.io.File
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PlayServices

/**
 * The README's start command: MainActivity under Robolectric, as the host starts it, with the
 * stand-in backend and Play services from stubs/. Options (-D): session=TOKEN, a session the
 * backend accepts; link=URL, opened with the app (an https link on MainActivity, an io.coda://auth
 * redirect through LoginResponseActivity); page=JSON, a message from the web page (the sign-in
 * button opens the page first). A login page that the app opens is followed as a browser would:
 * to its continueTo at the backend, whose redirect is opened with the app. It prints what the
 * screen shows and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    private fun option(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    @Test
    fun start() {
        PlayServices.issueTokens(RuntimeEnvironment.getApplication())
        option("session")?.let { storeSession(it) }
        val link = option("link")?.let(Uri::parse)
        launch(link?.takeIf { it.scheme == "https" }?.let { Intent(Intent.ACTION_VIEW, it) })
        waitForRequests()
        idle(1500)
        if (link?.scheme == "io.coda") openFromBrowser(link.toString())
        option("page")?.let { message ->
            if (currentFragment is LandingPageView) press(R.id.sign_in_button)
            postFromPage(message)
        }
        shadowOf(activity).nextStartedActivity?.data?.let { opened ->
            println("Opened outside the app: $opened")
            if (opened.host?.let(CodaHost::fromDomain) != null && opened.getQueryParameter("continueTo") != null) {
                val redirect = followLoginPage(opened).getHeaderField("Location")
                println("The backend redirected to: $redirect")
                openFromBrowser(redirect)
            }
        }
        waitForRequests()
        idle(1500)
        show()
    }

    private fun show() {
        val root = activity.window.decorView
        println("Screen: ${currentFragment?.javaClass?.simpleName}")
        root.findViewById<TextView>(R.id.title)?.let { if (it.isShown) println("Title: ${it.text}") }
        allViews(root).filterIsInstance<Button>().filter { it.isShown }.forEach { println("Button: ${it.text}") }
        allViews(root).filterIsInstance<WebView>().forEach { println("URL: ${shadowOf(it).lastLoadedUrl}") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
