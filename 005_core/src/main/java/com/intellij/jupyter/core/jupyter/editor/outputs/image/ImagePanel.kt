/*
 * Paints an image into any JComponent at a uniform scale so it fits inside the area left by the
 * insets, keeps its aspect ratio and is centred vertically, drawn on a disposable copy of the
 * graphics with quality hints.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.image

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.JComponent
import kotlin.math.roundToInt

fun JComponent.paintPanelImage(g: Graphics, image: Image?) {
  if (image == null) return

  val insets = insets
  val rect = Rectangle(insets.left, insets.top,
                       width - insets.left - insets.right,
                       height - insets.bottom - insets.top)
  val imageWidth = image.getWidth(this)
  val imageHeight = image.getHeight(this)

  // A size that is unknown or not yet loaded (-1) or zero skips painting, which also avoids
  // dividing by zero.
  if (imageWidth <= 0 || imageHeight <= 0) return

  // Example: a 200x100 area with a 400x100 image gives zoom min(0.5, 1.0) = 0.5, so it is drawn at
  // 200x50 with y = top + 25.
  val zoom = (rect.getWidth() / imageWidth).coerceAtMost(rect.getHeight() / imageHeight)

  val w = imageWidth.times(zoom).roundToInt()
  val h = imageHeight.times(zoom).roundToInt()
  // Drawn from the component's left edge; only the vertical position accounts for the insets.
  val x = 0
  val y = rect.y + (rect.height - h) / 2
  val g2 = g.create() as Graphics2D
  try {
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g2.drawImage(image, x, y, w, h, null)
  } finally {
    g2.dispose()
  }
}
