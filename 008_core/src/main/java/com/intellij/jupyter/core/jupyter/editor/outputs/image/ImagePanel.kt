/*
 * Panel that paints its image scaled to fit, and repaints whenever a new image is assigned.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.image

import com.intellij.ui.components.JBPanel

import java.awt.Graphics
import java.awt.image.BufferedImage

class ImagePanel: JBPanel<ImagePanel>(true) {
  var image: BufferedImage? = null
    set(value) {
      field = value
      // Assigning the image, including null, schedules a repaint, so callers never need to trigger
      // one.
      repaint()
    }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    paintPanelImage(g, image)
  }
}
