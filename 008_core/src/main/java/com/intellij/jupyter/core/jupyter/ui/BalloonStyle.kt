/*
 * Severity choice for showBalloon, picking the theme's warning or error validator colors.
 */
package com.intellij.jupyter.core.jupyter.ui

enum class BalloonStyle {
  WARNING,
  ERROR
}
