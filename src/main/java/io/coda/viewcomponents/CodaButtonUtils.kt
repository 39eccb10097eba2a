/*
 * Turns ColorValues into a ColorStateList. ColorStateList uses the first state set that matches,
 * so disabled takes priority over pressed, pressed over focused, and the empty set catches
 * everything else.
 */
package io.coda.viewcomponents

import android.content.res.ColorStateList

val ButtonStates = arrayOf(
  intArrayOf(-android.R.attr.state_enabled),
  intArrayOf(android.R.attr.state_pressed),
  intArrayOf(android.R.attr.state_focused),
  intArrayOf() // Default state
)

fun makeButtonColorStateList(
  values: ColorValues
): ColorStateList {
  return ColorStateList(
    ButtonStates,
    intArrayOf(
      values.disabled,
      values.pressed,
      values.focused,
      values.default
    )
  )
}
