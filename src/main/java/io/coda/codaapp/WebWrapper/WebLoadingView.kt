/*
 * Loading overlay that inflates web_loading_view into itself and shows one of two children: a
 * LoadingScreen for the first load, or a still image of earlier web content after that. Callers
 * capture the image with updateSnapshot, which draws the given view into a bitmap, and switch
 * between the two children by assigning initialLoad.
 */
package io.coda.codaapp.WebWrapper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import io.coda.codaapp.R
import io.coda.viewcomponents.LoadingScreen

class WebLoadingView : ConstraintLayout {
    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context) }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) { init(context) }

    /**
     * Setting true shows the loading screen and hides the snapshot, and false does the reverse.
     * The setter runs only on assignment, so the starting true value leaves visibility as the
     * layout declares it until the first set.
     */
    var initialLoad = true
        set (value) {
            field = value
            if (value) {
                findViewById<LoadingScreen>(R.id.loading_screen).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.loading_snapshot).visibility = View.GONE
            } else {
                findViewById<LoadingScreen>(R.id.loading_screen).visibility = View.GONE
                findViewById<ImageView>(R.id.loading_snapshot).visibility = View.VISIBLE
            }
        }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.web_loading_view, this, true)
    }

    fun updateSnapshot(sourceView: View) {
        val bitmap = snapshotView(sourceView)
        findViewById<ImageView>(R.id.loading_snapshot).setImageBitmap(bitmap)
    }

    private fun snapshotView(view: View) : Bitmap {
        // Draws the view at its current size into an ARGB_8888 bitmap. createBitmap throws if the
        // view has not been laid out yet and its width or height is zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}
