/*
 * Converts pixel values and rectangles between logical and device units using the system scale
 * factor, which is read once when the object loads.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import com.intellij.ui.scale.JBUIScale
import java.awt.Rectangle
import kotlin.math.ceil
import kotlin.math.roundToInt

object ScaleUtils {
  val scale: Float = JBUIScale.sysScale()

  /**
   * Rounds up, so 3 at scale 1.5 gives ceil(4.5) = 5, while scaleDown(5) gives round(3.33) = 3.
   */
  fun scaleUp(value: Int): Int = ceil(value * scale).toInt()

  fun scaleDown(value: Int): Int = (value / scale).roundToInt()

  fun scaleUp(rectangle: Rectangle): Rectangle =
    Rectangle(scaleUp(rectangle.x), scaleUp(rectangle.y), scaleUp(rectangle.width), scaleUp(rectangle.height))
}
