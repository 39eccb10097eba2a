/*
 * Holds four ARGB colors for one scheme, one for each button state.
 */
package io.coda.viewcomponents

data class ColorValues(val disabled: Int, val pressed: Int, val focused: Int, val default: Int)
