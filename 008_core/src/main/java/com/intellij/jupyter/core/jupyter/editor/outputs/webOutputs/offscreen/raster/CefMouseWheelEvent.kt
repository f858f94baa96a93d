/*
 * Holds one mouse wheel event's position, scroll deltas, timestamp, modifier keys and
 * default-prevented flag.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

data class CefMouseWheelEvent(
  val x: Int,
  val y: Int,
  val deltaX: Double,
  val deltaY: Double,
  val timestamp: Long,
  val altKey: Boolean,
  val ctrlKey: Boolean,
  val shiftKey: Boolean,
  val defaultPrevented: Boolean
)
