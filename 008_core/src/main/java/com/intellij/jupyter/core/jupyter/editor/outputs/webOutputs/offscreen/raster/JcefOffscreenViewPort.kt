/*
 * Keeps an offscreen raster buffer sized to a bounds rectangle scaled up by the graphics
 * configuration manager, creating it when the view port is shown and dropping it when hidden.
 * Resizing builds a new buffer filled with the background color and copies the old pixels in at
 * the origin. draw paints the buffer into a copy of the caller's Graphics2D, scaling it back down
 * on HiDPI. setBounds changes the shared rectangle in place, then notifies the component
 * controller.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookGraphicsConfigurationManager
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.image.BufferedImage

class JcefOffscreenViewPort(
  val bounds: Rectangle,
  val viewPortComponentController: JcefOffScreenComponentController,
  val graphicsConfigurationManager: NotebookGraphicsConfigurationManager,
) : NotebookOutputInlayShowable {
  
  /**
   * Setting true builds the buffer and setting false releases it, so draw paints nothing while
   * hidden; assigning the current value again does nothing.
   */
  override var shown: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      if (value) {
        recreateBufferIfNeeded()
      }
      else {
        buffer = null
      }
    }
  
  private var buffer: BufferedImage? = null
  
  var backgroundColor: Color = JBColor.BLACK
  
  fun getOrCreateBuffer(): BufferedImage? {
    if (buffer == null) {
      recreateBufferIfNeeded()
    }
    return buffer
  }
  
  /**
   * The buffer is kept when its pixel size equals the scaled bounds; otherwise a new one is made,
   * e.g. if scaleUp doubled, bounds of 100x50 would need a 200x100 image, and Math.max(1, ...)
   * keeps empty bounds from giving BufferedImage a zero size, which it rejects.
   */
  fun recreateBufferIfNeeded() {
    val oldBufferedImage = buffer
    if (oldBufferedImage != null
        && oldBufferedImage.width == graphicsConfigurationManager.scaleUp(bounds.width)
        && oldBufferedImage.height == graphicsConfigurationManager.scaleUp(bounds.height)) {
      return
    }
    val buffer = BufferedImage(
      Math.max(1, graphicsConfigurationManager.scaleUp(bounds.width)),
      Math.max(1, graphicsConfigurationManager.scaleUp(bounds.height)),
      BufferedImage.TYPE_INT_RGB
    )
    // Filling first means the area the old image does not cover after growing shows the background
    // color, while shrinking just clips the copied old content.
    fillBufferedImage(buffer, backgroundColor)
    if (oldBufferedImage != null) {
      copyFromBuffer(oldBufferedImage, buffer)
    }
    this.buffer = buffer
  }
  
  /**
   * setRect mutates the rectangle passed to the constructor, so any holder of that object sees the
   * new bounds; the controller is notified even while hidden.
   */
  fun setBounds(newValue: Rectangle) {
    if (bounds == newValue) return
    bounds.setRect(newValue)
    if (shown) {
      recreateBufferIfNeeded()
    }
    viewPortComponentController.sizeChanged()
  }
  
  /**
   * The drawing works on a copy of the graphics that is disposed in finally, so the caller's
   * graphics state is left untouched.
   */
  fun draw(graphics: Graphics2D) {
    val buffer = buffer ?: return
    (graphics.create() as Graphics2D).run {
      try {
        // The buffer holds scaled-up pixels, so on HiDPI it is drawn at the scaled-down logical
        // size.
        if (graphicsConfigurationManager.hiDpi) {
          drawImage(
            buffer,
            0,
            0,
            graphicsConfigurationManager.scaleDown(buffer.width),
            graphicsConfigurationManager.scaleDown(buffer.height),
            null
          )
        }
        else {
          drawImage(buffer, 0, 0, null)
        }
      }
      finally {
        dispose()
      }
    }
  }
  
  companion object {
    private fun fillBufferedImage(buffer: BufferedImage, color: Color) {
      buffer.graphics.create().run {
        try {
          this.color = color
          fillRect(0, 0, buffer.width, buffer.height)
        }
        finally {
          dispose()
        }
      }
    }
    
    private fun copyFromBuffer(sourceBuffer: BufferedImage, targetBuffer: BufferedImage) {
      targetBuffer.graphics.create().run {
        try {
          drawImage(sourceBuffer, 0, 0, null)
        }
        finally {
          dispose()
        }
      }
    }
  }
}
