/*
 * Shows a loading indicator by stacking spinner_motion over spinner_background as this layout's
 * background. It starts spinner_rotation on the whole view during construction, so the spinner
 * turns from creation without any further call.
 */
package io.coda.viewcomponents

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

class LoadingSpinner : LinearLayout {
  constructor(context: Context) : super(context) {
    init(context);
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context);
  }

  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr) {
    init(context)
  }

  private fun init(context: Context) {
    val spinnerBackground = context.getDrawable(R.drawable.spinner_background)
    val spinnerMotion = context.getDrawable(R.drawable.spinner_motion)
    // Drawable levels run from 0 to 10000. Only drawables that respond to level change with it.
    spinnerMotion?.level = 1500
    val spinnerLayers = LayerDrawable(arrayOf(spinnerBackground, spinnerMotion))
    background = spinnerLayers
    val rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.spinner_rotation)
    // The animation rotates the whole view, including any children added to this layout.
    startAnimation(rotationAnimation)
  }
}
