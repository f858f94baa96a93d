/*
 * Shows an off-screen browser popup as a Swing component and routes its input back to a view
 * component. updatePopupImage copies pixels from a buffer into a reused or new image. Preferred
 * size and painting derive from that image, scaled down by screenScale. Key events are
 * redispatched to eventsTarget, while mouse and wheel events go through its forwarding methods
 * with mousePointShift added. While eventsTarget is null, all input is dropped.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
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

import kotlin.math.roundToInt

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class JcefOffscreenPopupComponent: JComponent(), UiDataProvider {
  /**
   * Divisor that turns image pixels into component size; it can be set only from within this
   * module.
   */
  var screenScale = JBUIScale.sysScale()
    internal set
  var popupImage: BufferedImage? = null
    private set
  var popupRect: Rectangle? = null
  /**
   * Receives all input; while it is null, every listener does nothing.
   */
  var eventsTarget: JcefOffScreenViewComponent? = null
  /**
   * Added to the coordinates of every forwarded mouse and wheel event.
   */
  var mousePointShift: Point = Point(0, 0)

  init {
    isFocusable = true
    addKeyListener(object : KeyListener {
      override fun keyTyped(e: KeyEvent) = forwardKeyEvent(e)
      override fun keyPressed(e: KeyEvent) = forwardKeyEvent(e)
      override fun keyReleased(e: KeyEvent) = forwardKeyEvent(e)

      private fun forwardKeyEvent(e: KeyEvent) {
        // The event is handed to the target component as if the target had received it directly.
        eventsTarget?.dispatchEvent(e)
      }
    })
    addMouseMotionListener(object : MouseMotionListener {
      override fun mouseDragged(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mouseMoved(e: MouseEvent) {
        forwardMouseEvent(e)
      }
    })
    addMouseWheelListener {
      eventsTarget?.forwardMouseWheelEvent(it, mousePointShift.x, mousePointShift.y)
    }
    addMouseListener(object: MouseListener{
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

  private fun forwardMouseEvent(e: MouseEvent) {
    // Never requests focus on the target, unlike presses on the view itself.
    eventsTarget?.forwardMouseEvent(e, false, mousePointShift.x, mousePointShift.y)
  }

  /**
   * Copies only the dirty rect from a little-endian int pixel buffer whose row length equals the
   * image width. The image is reused only while its size matches the rect.
   */
  fun updatePopupImage(rect: Rectangle, buffer: ByteBuffer) {
    // An image whose size differs from rect is dropped, so a resize allocates a fresh image and
    // the old pixels are lost.
    val popupImage = this.popupImage?.let {
      if (it.width != rect.width || it.height != rect.height) {
        null
      } else {
        it
      }
    } ?: BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB)
    val source = buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
    val dest = popupImage.raster.dataBuffer as DataBufferInt
    val rectBottom = rect.y + rect.height
    val rectRight = rect.x + rect.width
    // Each row copies rect.width ints (lineEnd minus from), starting at y times the image width
    // plus rect.x, to the same index in the image array; for rect (0, 0, 4, 2), rows start at 0
    // and 4.
    for (y in rect.y until rectBottom) {
      val lineStart = y * popupImage.width
      val lineEnd = lineStart + rectRight
      val from = lineStart + rect.x
      val length = lineEnd - from
      source.position(from).get(dest.data, from, length)
    }
    this.popupImage = popupImage
  }

  /**
   * For example, 300 pixels at a scale of 1.5 give 200.
   */
  private fun scaleDown(value: Int) = (value / screenScale).roundToInt()

  override fun getPreferredSize(): Dimension {
    // With no image yet, the size is 1x1.
    popupImage?.let {
      return Dimension(scaleDown(it.width), scaleDown(it.height))
    } ?: return Dimension(1, 1)
  }

  override fun paint(g: Graphics) {
    super.paint(g)

    popupImage?.let {
      // The image is stretched to the current component size rather than drawn at its pixel size.
      g.drawImage(it, 0, 0, width, height, null)
    } ?: return

  }

  /**
   * With these keys null, actions find no editor while the popup supplies the context.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }
}
