/*
 * Lists CodaButton's color schemes; XML selects one by declaration index.
 */
package io.coda.viewcomponents

enum class CodaButtonType {
  GreenOnWhite,
  RedOnWhite,
  GrayOnWhite,
  WhiteOnGreen
}
