/*
 * Keeps an RGB back buffer for an offscreen view area whose pixel size is the bounds scaled up by
 * the graphics configuration. The buffer exists only while the area is shown and is dropped when
 * it is hidden. When the size changes the buffer is replaced, and the old content is copied to the
 * top-left corner over the background. draw paints the buffer back at logical size.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookGraphicsConfigurationManager
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.ui.JBColor

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.image.BufferedImage
import kotlin.math.max

class JcefOffscreenViewPort(val bounds: Rectangle,
                            val viewPortComponentController: JcefOffScreenComponentController,
                            val graphicsConfigurationManager: NotebookGraphicsConfigurationManager) : NotebookOutputInlayShowable {
  override var shown: Boolean = false
    set(value) {
      // The check stops repeated assignments of the same value from making or dropping the buffer.
      if (field == value) return
      field = value
      if (value) getOrCreateBuffer() else buffer = null
    }

  private var buffer: BufferedImage? = null
  /**
   * Used only to fill buffers when they are created; changing it does not repaint an existing
   * buffer.
   */
  var backgroundColor: Color = JBColor.BLACK

  fun hasBuffer(): Boolean = buffer != null

  fun getOrCreateBuffer(): BufferedImage {
    val oldBufferedImage = buffer
    val requiredWidth = graphicsConfigurationManager.scaleUp(bounds.width)
    val requiredHeight = graphicsConfigurationManager.scaleUp(bounds.height)
    // Same pixel size means the buffer is kept, e.g. bounds 100x50 at scale 2 keeps a 200x100
    // buffer.
    if (oldBufferedImage != null && oldBufferedImage.width == requiredWidth && oldBufferedImage.height == requiredHeight) return oldBufferedImage

    // max(1, …) is there because BufferedImage rejects zero width or height, so empty bounds still
    // give a 1x1 buffer.
    val buffer = BufferedImage(
      /* width = */ max(1, requiredWidth),
      /* height = */ max(1, requiredHeight),
      /* imageType = */ BufferedImage.TYPE_INT_RGB,
    )

    fillBufferedImage(buffer, backgroundColor)
    // When the buffer grows, the new area keeps the background; when it shrinks, the old content
    // is cropped.
    if (oldBufferedImage != null) copyFromBuffer(oldBufferedImage, buffer)

    this.buffer = buffer
    return buffer
  }

  fun setBounds(newValue: Rectangle) {
    if (bounds == newValue) return
    // Changes the shared bounds Rectangle in place, so anyone else holding it sees the new value.
    bounds.setRect(newValue)
    if (shown) getOrCreateBuffer()
    // The controller is told even while the area is hidden and no buffer is made.
    viewPortComponentController.sizeChanged()
  }

  fun draw(g: Graphics) {
    val buffer = buffer ?: return
    // Works on a copy of the context so the caller's Graphics state is left as it was.
    val g2d = g.create() as Graphics2D

    try {
      if (graphicsConfigurationManager.hiDpi) {
        // On HiDPI the scaled-up buffer is drawn into its logical size, e.g. 200x100 into 100x50.
        g2d.drawImage(buffer, 0, 0,
                      graphicsConfigurationManager.scaleDown(buffer.width), graphicsConfigurationManager.scaleDown(buffer.height),
                      null)
      }
      else {
        g2d.drawImage(buffer, 0, 0, null)

      }
    }
    finally {
      g2d.dispose()
    }
  }

  companion object {
    private fun fillBufferedImage(buffer: BufferedImage, color: Color) {
      val g = buffer.graphics.create()
      try {
        g.color = color
        g.fillRect(0, 0, buffer.width, buffer.height)
      }
      finally {
        g.dispose()
      }
    }

    private fun copyFromBuffer(sourceBuffer: BufferedImage, targetBuffer: BufferedImage) {
      val g = targetBuffer.graphics.create()

      try {
        g.drawImage(sourceBuffer, 0, 0, null)
      }
      finally {
        g.dispose()
      }
    }
  }
}
