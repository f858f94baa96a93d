/*
 * Builds copies of mouse and mouse-wheel events whose coordinates are scaled and then offset,
 * keeping the source, id, time, modifiers, click count and button.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import java.awt.Component
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent

internal object MouseEventUtils {
    /**
     * Each coordinate is scaled, cut toward zero by toInt, then shifted: x=15, scaleX=0.5 and
     * shiftX=3 give 10. The event source must be a Component, or the cast throws.
     */
    fun scaledAndShiftedCopy(e: MouseEvent, scaleX: Float = 1f, scaleY: Float = 1f, shiftX: Int, shiftY: Int) =
        MouseEvent(e.source as Component, e.id, e.`when`, e.modifiersEx, (e.x * scaleX).toInt() + shiftX, (e.y * scaleY).toInt() + shiftY,
                   e.clickCount, e.isPopupTrigger, e.button)

    /**
     * Screen coordinates are copied unscaled, and both wheel rotation values come from the
     * arguments instead of the original event.
     */
    fun scaledAndShiftedCopy(e: MouseWheelEvent, scaleX: Float = 1f, scaleY: Float = 1f, shiftX: Int, shiftY: Int, wheelRotation: Int, preciseWheelRotation: Double) =
        MouseWheelEvent(e.source as Component, e.id, e.`when`, e.modifiersEx, (e.x * scaleX).toInt() + shiftX, (e.y * scaleY).toInt() + shiftY,
                        e.xOnScreen, e.yOnScreen, e.clickCount, e.isPopupTrigger, e.scrollType, e.scrollAmount, wheelRotation, preciseWheelRotation)
}
