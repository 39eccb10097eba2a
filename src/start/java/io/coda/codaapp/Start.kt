package io.coda.codaapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: MainActivity under Robolectric, as the host starts it, optionally
 * opened with a link (-Dlink=...). It prints what the screen shows and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        launch(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        idle(3000)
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

    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
}
