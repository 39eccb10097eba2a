/*
 * Centres one LoadingSpinner at its wrap-content size inside a FrameLayout; each of the three
 * constructors, whether the view is built in code or inflated from XML with or without a default
 * style, adds the spinner through init.
 */
package io.coda.viewcomponents

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

/**
 * Full-size screen that shows a LoadingSpinner in its centre.
 */
class LoadingScreen : FrameLayout {
  constructor(context: Context) : super(context) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init(context)
  }

  private fun init(context: Context) {
    addView(LoadingSpinner(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
  }
}
