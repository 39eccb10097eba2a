/*
 * Builds a styled button as a vertical layout that inflates coda_button and wraps the single
 * Button inside it. Every property setter finds that inner Button by id and writes to it at once,
 * so the layout must be inflated before any setter runs. Kotlin assigns property defaults straight
 * to the backing fields before each constructor body, and init then re-applies the XML attributes
 * through the setters. A buttonType change recolors the ripple, the background fill and the text
 * through state color lists built from ColorValues, then re-applies the icon so its tint matches
 * the text.
 */
package io.coda.viewcomponents

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

class CodaButton : LinearLayout {
  constructor(context: Context): super(context) {
    init(context, null, 0)
  }

  constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
    init(context, attrs, 0)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
    init(context, attrs, defStyleAttr)
  }

  /**
   * Setting this swaps the ripple color, the fill and the text colors for the new type, then calls
   * setButtonIcon so the icon's tint follows the text.
   */
  var buttonType: CodaButtonType = CodaButtonType.GreenOnWhite
    set(value) {
      field = value
      val textColors = getTextColors(value)
      // This reads buttonType, which already equals value because the field was set first.
      val backgroundColors = getBackgroundColors(buttonType)
      // mutate() keeps these color changes from spreading to other views that load the same
      // background resource.
      val rippleDrawable = findViewById<Button>(R.id.coda_button)
        .background.mutate() as RippleDrawable
      rippleDrawable.setColor(makeButtonColorStateList(backgroundColors))
      // Only the default color goes on the fill, so the fill stays the same in every state while
      // the ripple shows the pressed and focused colors.
      val gradientDrawable = rippleDrawable.findDrawableByLayerId(R.id.button_background).mutate() as GradientDrawable
      gradientDrawable.setColor(backgroundColors.default)
      findViewById<Button>(R.id.coda_button).setTextColor(makeButtonColorStateList(textColors))
      setButtonIcon()
    }

  /**
   * The inner Button's isEnabled always holds the opposite of this flag.
   */
  var disabled: Boolean = false
    set(value) {
      field = value
      val button = findViewById<Button>(R.id.coda_button)
      button.isEnabled = !disabled
    }

  var text: String = "Click me"
    set(value) {
      field = value
      val button = findViewById<Button>(R.id.coda_button)
      button.text = text
    }

  var icon: Drawable? = null
    set(value) {
      field = value
      setButtonIcon()
    }

  /**
   * Inflation comes first because every setter below looks up the inner Button. buttonType is set
   * before icon, so the icon is tinted for the type given in XML.
   */
  private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
    LayoutInflater
      .from(context)
      .inflate(R.layout.coda_button, this, true)
    val styleable = context.theme.obtainStyledAttributes(
      attrs,
      R.styleable.CodaButton,
      defStyleAttr,
      0
    )
    try {
      // The attribute is an index into the enum's declaration order, so 3 selects WhiteOnGreen and
      // 0 is used when the attribute is absent. An index outside 0..3 throws.
      buttonType = CodaButtonType.values()[
        styleable.getInteger(
          R.styleable.CodaButton_buttonType,
          0
        )
      ]
      disabled = styleable.getBoolean(R.styleable.CodaButton_disabled, false)
      icon = styleable.getDrawable(R.styleable.CodaButton_icon)
      text = styleable.getString(R.styleable.CodaButton_text) ?: "Click me"
    } finally {
      styleable.recycle()
    }

    // With clipping turned off, the button can draw past its own bounds into the 8-pixel padding;
    // setPadding takes raw pixels, not dp.
    clipChildren = false
    setPadding(8, 8, 8, 8)
    clipToPadding = false
    orientation = VERTICAL
  }

  /**
   * The listener goes on the inner Button, so clicks on the padding are ignored, and each call
   * replaces the previous listener.
   */
  fun setOnClick(onClick: () -> Unit) {
    val button = findViewById<Button>(R.id.coda_button)
    button.setOnClickListener { onClick() }
  }

  private fun setButtonIcon() {
    if (icon != null) {
      // The icon height is 20dp rounded to pixels, so a density of 2.0 gives 20*2+0.5 = 40.5,
      // which becomes 40.
      val size = (20 * resources.displayMetrics.density + 0.5f).toInt()

      icon!!.setBounds(
        0,
        0,
        size * icon!!.intrinsicWidth / icon!!.intrinsicHeight,
        size
      )

      icon!!.setTintList(
        makeButtonColorStateList(
          getTextColors(buttonType)
        )
      )

      val button = findViewById<Button>(R.id.coda_button)
      // setCompoundDrawables uses the bounds set above and puts the icon on the left.
      button.setCompoundDrawables(icon, null, null, null)
    } else {
      val button = findViewById<Button>(R.id.coda_button)
      button.setCompoundDrawables(null, null, null, null)
    }
  }

  /**
   * Fields are in ColorValues order: disabled, pressed, focused, default. All three white types
   * share one neutral set.
   */
  private fun getBackgroundColors(type: CodaButtonType): ColorValues {
    return when (type) {
      CodaButtonType.GreenOnWhite,
      CodaButtonType.RedOnWhite,
      CodaButtonType.GrayOnWhite ->
        ColorValues(
          ContextCompat.getColor(context, R.color.neutral_twoHundred),
          ContextCompat.getColor(context, R.color.neutral_fiveHundred),
          ContextCompat.getColor(context, R.color.neutral_fiveHundred),
          ContextCompat.getColor(context, R.color.neutral_zero)
        )
      CodaButtonType.WhiteOnGreen ->
        ColorValues(
          ContextCompat.getColor(context, R.color.secondary_fourHundred),
          ContextCompat.getColor(context, R.color.secondary_eightHundred),
          ContextCompat.getColor(context, R.color.secondary_eightHundred),
          ContextCompat.getColor(context, R.color.secondary_sevenHundred)
        )
    }
  }

  private fun getTextColors(type: CodaButtonType): ColorValues {
    return when (type) {
      CodaButtonType.GreenOnWhite ->
        ColorValues(
          ContextCompat.getColor(context, R.color.neutral_sixHundred),
          ContextCompat.getColor(context, R.color.codaGreen_eightHundred),
          ContextCompat.getColor(context, R.color.codaGreen_eightHundred),
          ContextCompat.getColor(context, R.color.codaGreen_sixHundred)
        )
      CodaButtonType.RedOnWhite ->
        ColorValues(
          ContextCompat.getColor(context, R.color.neutral_sixHundred),
          ContextCompat.getColor(context, R.color.primary_eightHundred),
          ContextCompat.getColor(context, R.color.primary_eightHundred),
          ContextCompat.getColor(context, R.color.primary_fiveHundred)
        )
      CodaButtonType.GrayOnWhite ->
        ColorValues(
          ContextCompat.getColor(context, R.color.neutral_fiveHundred),
          ContextCompat.getColor(context, R.color.neutral_eightHundred),
          ContextCompat.getColor(context, R.color.neutral_eightHundred),
          ContextCompat.getColor(context, R.color.neutral_sixHundred)
        )
      CodaButtonType.WhiteOnGreen ->
        ColorValues(
          ContextCompat.getColor(context, R.color.neutral_twoHundred),
          ContextCompat.getColor(context, R.color.neutral_threeHundred),
          ContextCompat.getColor(context, R.color.neutral_threeHundred),
          ContextCompat.getColor(context, R.color.neutral_zero)
        )
    }
  }
}
