/*
 * Copies a mouse event with each coordinate scaled, truncated to int, then shifted, keeping all
 * other fields, so x 10 with scale 1.5 and shift 3 gives 18.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import java.awt.Component
import java.awt.event.MouseEvent

object MouseEventUtils {
  fun scaledAndShiftedCopy(e: MouseEvent, scaleX: Float = 1f, scaleY: Float = 1f, shiftX: Int, shiftY: Int): MouseEvent {
    return MouseEvent(
      e.source as Component,
      e.id,
      e.`when`,
      e.modifiersEx,
      (e.x * scaleX).toInt() + shiftX,
      (e.y * scaleY).toInt() + shiftY,
      e.clickCount,
      e.isPopupTrigger,
      e.button
    )
  }

}
