/*
 * Keeps the pixel buffer CEF paints off screen and copies its dirty regions into per-viewport
 * images. Each CEF paint passes through updateImageFromCef, which reads the scroll offset and a
 * viewport hash from the buffer's trailing pixels. If the hash does not match the current
 * viewports, nothing is copied and a delayed retry is scheduled through the manager. Viewports are
 * added and removed here, and the raster height follows the largest viewport bottom.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.codeInsight.codeVision.ui.popup.layouter.bottom
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookOffScreenManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.JBColor
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.Color
import java.awt.Rectangle
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Represents the source array of pixels painted by CEF, scrolled by [cefScrollY].
 *
 * When CEF paints, [updateImageFromCef] is called and used to paint all needed [java.awt.image.BufferedImage] that are used inside
 * [JcefOffscreenViewPort] by [JcefOffscreenViewPort.getOrCreateBuffer]
 */
class JcefOffScreenRaster(
  width: Int,
  height: Int,
  private val offscreenManager: NotebookOffScreenManager
) : Disposable {
  var width: Int = width
    private set

  var height: Int = height
    private set

  /**
   * Setting this pushes the colour to every existing viewport, and addViewPort copies it to new
   * ones.
   */
  var backgroundColor: Color = JBColor.BLACK
    set(value) {
      field = value
      viewPorts.forEach {
        it.backgroundColor = value
      }
    }

  /**
   * A concurrent queue, so viewports can be added or removed while a paint iterates them.
   */
  private val viewPorts = ConcurrentLinkedQueue<JcefOffscreenViewPort>()

  var cefScrollY: Int = 0

  private var scheduledImageUpdateFuture: ScheduledFuture<*>? = null
  /**
   * Starts at 200 ms, grows by 100 ms per hash mismatch and is capped at 5000 ms.
   */
  private var imageUpdateRequestDelay = 200L
  private var loggedFailUpdateImage: Boolean = false

  /**
   * Requests coalesce: while one retry is pending, further calls do nothing, and the task clears
   * the future once it has run.
   */
  private fun requestImageUpdate() {
    if (scheduledImageUpdateFuture != null) {
      return
    }
    scheduledImageUpdateFuture = AppExecutorUtil.getAppScheduledExecutorService().schedule({
      offscreenManager.updateVisibleViewportsOnScroll()
      scheduledImageUpdateFuture = null
    }, imageUpdateRequestDelay, TimeUnit.MILLISECONDS)
  }

  private fun cancelImageUpdate() {
    scheduledImageUpdateFuture?.let {
      it.cancel(false)
      scheduledImageUpdateFuture = null
    }
  }

  private fun getViewportsHash(): Int {
    var viewportHash = 0
    // Zero-height viewports are skipped and the rest are sorted by y, so the result does not
    // depend on queue order.
    val viewPortsCopy = viewPorts.filter { it.bounds.height != 0 }.sortedBy { it.bounds.y }
    viewPortsCopy.forEach {
      // Example: viewports (y=0, h=100) and (y=150, h=50) give 0, 100, 3250, then 100800.
      viewportHash = 31 * viewportHash + it.bounds.y
      viewportHash = 31 * viewportHash + it.bounds.height
    }
    // Only the low 24 bits are kept, matching the mask applied to the pixel read from the buffer.
    return viewportHash and 0xffFFFF
  }

  /*
   * Returns an empty set while there are no non-empty viewports or the buffer is too small.
   */
  fun updateImageFromCef(buffer: ByteBuffer, dirtyRects: Array<Rectangle>, bufferWidth: Int, bufferHeight: Int): Set<JcefOffscreenViewPort> {
    /*
     * The end of the cef buffer stores two values:
     *  - the last pixel contains cefScrollY
     *  - the pixel before it (one scaled pixel on HiDPI) contains hash of viewports -> to make sure image and viewports is the same
     */
    if (bufferWidth < 2 || bufferHeight < 1 || viewPorts.none { !it.bounds.isEmpty }) {
      return emptySet()
    }
    val allPorts = ArrayList(viewPorts)
    val affectedPorts = LinkedHashSet<JcefOffscreenViewPort>(viewPorts.size)
    val source = buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
    // The last int of the buffer carries the scroll offset CEF painted at, in its low 24 bits.
    val cefRealScrollY = source.get(source.limit() - 1) and 0xFFFFFF
    val correctedDirtyRects = if (cefScrollY == cefRealScrollY) {
      dirtyRects
    }
    else {
      // scroll position changed, so the dirty rects don't apply; copy the whole buffer
      arrayOf(Rectangle(0, 0, bufferWidth, bufferHeight))
    }
    // This is stored before the hash check, so after a rejected frame the next paint at the same
    // scroll uses its dirty rects.
    cefScrollY = cefRealScrollY
    val graphicsConfigurationManager = offscreenManager.graphicsConfigurationManager
    // The hash sits one scaled pixel before the last one: at index limit-3 when HiDPI with scale
    // 2, otherwise at limit-2.
    val viewportHashPixelOffset = if (graphicsConfigurationManager.hiDpi) graphicsConfigurationManager.screenScale.roundToInt() else 1
    val realViewportHash = source.get(source.limit() - 1 - viewportHashPixelOffset) and 0xFFFFFF
    val viewportHash = getViewportsHash()
    if (viewportHash != realViewportHash) {
      /*
       * We should wait until CEF will update the buffer -> so viewports and buffer will match
       */
      imageUpdateRequestDelay += 100L
      if (imageUpdateRequestDelay > 5000L) {
        imageUpdateRequestDelay = 5000L
        // The warning is logged at most once per raster, because the flag is never reset.
        if (!loggedFailUpdateImage) {
          loggedFailUpdateImage = true
          Logger.getInstance(JcefOffScreenRaster::class.java).warn(
            "JupyterCEF failed to get updated image, hashes does not match. " +
            "Swing: $viewportHash cef: $realViewportHash hidpi: ${graphicsConfigurationManager.hiDpi} scale: ${graphicsConfigurationManager.screenScale}"
          )
        }
      }
      requestImageUpdate()
      return emptySet()
    }
    else {
      // A matching frame resets the backoff and drops any pending retry.
      imageUpdateRequestDelay = 200L
      cancelImageUpdate()
    }
    correctedDirtyRects.forEach { originalRect ->
      allPorts.forEach { targetPort ->
        if (targetPort.shown) {
          // Moves the viewport into buffer space by subtracting the scroll; a viewport at y=500
          // with cefScrollY=300 starts at buffer row 200 before scaling.
          val targetBounds = Rectangle(targetPort.bounds.x, targetPort.bounds.y - cefScrollY, targetPort.bounds.width, targetPort.bounds.height)
          val targetRect = graphicsConfigurationManager.scaleUpRect(targetBounds)
          val rect = originalRect.intersection(targetRect)
          if (!rect.isEmpty) {
            // The port counts as affected even if its image turns out not to be int-backed.
            affectedPorts.add(targetPort)
            val destBuffer = targetPort.getOrCreateBuffer()
            val buffer = destBuffer?.raster?.dataBuffer
            if (buffer !is DataBufferInt) {
              // This skips only the current port; the remaining ports and rects are still
              // processed.
              return@forEach
            }
            var index = 0
            for (y in rect.y until rect.y + rect.height) {
              val sourceOffset = (y * bufferWidth) + rect.x
              // The destination row is the intersection row minus the viewport's top, with rows
              // targetRect.width ints apart.
              val targetOffset = (index + rect.y - targetRect.y) * targetRect.width + rect.x
              index++

              source.position(sourceOffset).get(buffer.data, targetOffset, rect.width)
            }
          }
        }
      }
    }
    return affectedPorts
  }

  fun updateViewports() {
    // Buffers are not resized when bounds change; this is where each viewport recreates its buffer
    // if needed.
    viewPorts.forEach { it.recreateBufferIfNeeded() }
  }

  fun addViewPort(top: Int, height: Int, viewPortController: JcefOffScreenComponentController): JcefOffscreenViewPort {
    // New viewports span the full raster width, starting at x=0.
    val result = JcefOffscreenViewPort(Rectangle(0, top, width, height), viewPortController, offscreenManager.graphicsConfigurationManager)
    result.backgroundColor = backgroundColor
    viewPorts.add(result)
    updateTotalHeightIfNeeded()
    return result
  }

  fun removeViewPort(viewPort: JcefOffscreenViewPort) {
    val remove = viewPorts.remove(viewPort)
    // An unknown viewport only trips the assertion; the height is recomputed either way.
    assert(remove) { "View port $viewPort doesn't exist" }
    updateTotalHeightIfNeeded()
  }

  fun changeRasterWidth(newWidth: Int) {
    if (newWidth == width) {
      return
    }

    assert(newWidth > 0) { "$newWidth <= 0" }

    // Only widths change here; heights and buffers stay as they are until updateViewports runs.
    viewPorts.forEach {
      it.bounds = Rectangle(it.bounds.x, it.bounds.y, newWidth, it.bounds.height)
    }

    width = newWidth
  }

  fun updateTotalHeightIfNeeded() {
    // With no viewports the height is left unchanged; otherwise it becomes the largest viewport
    // bottom.
    val requiredHeight = viewPorts.maxOfOrNull { it.bounds.bottom } ?: return
    if (height == requiredHeight) {
      return
    }

    height = requiredHeight
  }

  override fun dispose() = Unit
}
