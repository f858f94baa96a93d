/*
 * Shows a popup as a raster image and passes its keyboard, mouse and wheel input on to the
 * offscreen view component held in eventsTarget. The caller fills the image with updatePopupImage.
 * Preferred size is the image size divided by screenScale, and paint stretches the image over
 * whatever size the component ends up with. Mouse and wheel events go out together with
 * mousePointShift.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.ui.scale.JBUIScale

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.swing.JComponent

import org.jetbrains.annotations.ApiStatus
import kotlin.math.roundToInt

/**
 *  Paints a rasterized popup image and forwards its input events to the offscreen view component.
 */
@ApiStatus.Internal
class JcefOffscreenPopupComponent: JComponent(), UiDataProvider {
  /**
   * Divisor that turns image pixels into component size, e.g. a 300x120 image at scale 2.0 asks
   * for 150x60.
   */
  var screenScale = JBUIScale.sysScale()
    internal set
  var popupImage: BufferedImage? = null
    private set
  var popupRect: Rectangle? = null
  var eventsTarget: JcefOffScreenViewComponent? = null
  /**
   * Offset sent with every mouse and wheel event forwarded to eventsTarget.
   */
  var mousePointShift: Point = Point(0, 0)

  init {
    // Needed so the component can take focus and get the key events below.
    isFocusable = true
    // Key events go to the target unchanged through dispatchEvent, while mouse events go through
    // forwardMouseEvent with the shift.
    addKeyListener(object: KeyListener {
      override fun keyTyped(e: KeyEvent) {
        forwardKeyEvent(e)
      }

      override fun keyPressed(e: KeyEvent) {
        forwardKeyEvent(e)
      }

      override fun keyReleased(e: KeyEvent) {
        forwardKeyEvent(e)
      }

      private fun forwardKeyEvent(e: KeyEvent) {
        eventsTarget?.dispatchEvent(e)
      }
    })
    addMouseMotionListener(object: MouseMotionListener {
      override fun mouseDragged(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mouseMoved(e: MouseEvent) {
        forwardMouseEvent(e)
      }
    })
    // Wheel events have their own forwarding call on the target, which also takes the shift.
    addMouseWheelListener { e ->
      eventsTarget?.forwardMouseWheelEvent(e, mousePointShift.x, mousePointShift.y)
    }
    addMouseListener(object: MouseListener {
      override fun mouseClicked(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mousePressed(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mouseReleased(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mouseEntered(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mouseExited(e: MouseEvent) {
        forwardMouseEvent(e)
      }
    })
  }

  /**
   * All mouse and motion callbacks funnel here, and nothing happens while eventsTarget is null.
   */
  private fun forwardMouseEvent(e: MouseEvent) {
    eventsTarget?.forwardMouseEvent(e, false, mousePointShift.x, mousePointShift.y)
  }

  /**
   * Copies only the rows and columns of rect from buffer, read as little-endian ints. The buffer
   * is indexed with the image's own width as row stride, so it must cover the full image. An
   * existing image is reused only while its size matches rect.
   */
  fun updatePopupImage(rect: Rectangle, buffer: ByteBuffer) {
    // On a size mismatch a blank image is made, so any area outside rect starts black rather than
    // holding old pixels.
    val popupImage = popupImage.takeIf { it != null && it.width == rect.width && it.height == rect.height }
                     ?: BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB)

    val source = buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
    val dest = popupImage.raster.dataBuffer as DataBufferInt
    // For rect (10, 5, 100, 20) and image width 100, row 5 starts at 500, so ints 510..609 of the
    // source go to the same indexes in the pixel array. The length expression reduces to
    // rect.width.
    for (y in rect.y until rect.y + rect.height) {
      val lineStart = y * popupImage.width
      (source.position(lineStart + rect.x)).get(dest.data, lineStart + rect.x, lineStart + rect.x + rect.width - (lineStart + rect.x))
    }

    // Only stores the image; nothing here asks for a repaint.
    this.popupImage = popupImage
  }

  private fun scaleDown(value: Int) = (value / screenScale).roundToInt()

  override fun getPreferredSize(): Dimension {
    // Reports 1x1 before any image has arrived.
    val popupImage = popupImage ?: return Dimension(1, 1)
    return Dimension(scaleDown(popupImage.width), scaleDown(popupImage.height))
  }

  override fun paint(g: Graphics) {
    super.paint(g)
    val popupImage = popupImage ?: return
    // Draws the full-resolution image into the current bounds, which undoes the division done in
    // getPreferredSize.
    g.drawImage(popupImage, 0, 0, width, height, null)
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Reports no editor in the data context while this component is the data source.
    sink.setNull(CommonDataKeys.EDITOR)
  }
}
