/*
 * Severity levels; showBalloon gives each its own border and fill colors.
 */
package com.intellij.jupyter.core.jupyter.ui

enum class BalloonStyle {
  WARNING,
  ERROR,
  INFO
}
