/*
 * Copies a pixel buffer rendered offscreen by CEF into separate per-viewport images, using a
 * header of integers packed into the colour bytes of the buffer's leading pixels.
 * updateImageFromCef decodes that header through PixelByteBufferReader and fromByteBuffer: first
 * the viewport count, then the scroll offset, then an id hash, top and height for each viewport.
 * It then syncs each registered viewport's vertical bounds, copies the dirty rows that fall inside
 * it, and paints over the header pixels. Viewports are added, re-keyed and removed by id hash in a
 * concurrent map. The raster height follows the lowest viewport bottom. A one-time diagnostic dump
 * is logged when a registry flag is on and the decoded header looks inconsistent.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getBottom
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookOffScreenManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.JBColor
import com.intellij.ui.JreHiDpiUtil
import fleet.multiplatform.shims.ConcurrentHashMap
import java.awt.Color
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

class JcefOffScreenRaster(width: Int,
                          height: Int,
                          private val offscreenManager: NotebookOffScreenManager) {

  /**
   * Changed only through changeRasterWidth, which also widens or narrows every viewport.
   */
  var width: Int = width
    private set
  /**
   * Recomputed by updateTotalHeightIfNeeded as the largest viewport bottom.
   */
  var height: Int = height
    private set

  /**
   * Viewports added later copy this value in addViewPort, so every registered viewport shares the
   * same colour.
   */
  var backgroundColor: Color = JBColor.BLACK
    set(value) {
      field = value
      viewPorts.values.forEach { it.backgroundColor = value }
    }

  /**
   * Keyed by the id hash that also appears in the decoded header, which is how header entries find
   * their viewport.
   */
  private val viewPorts = ConcurrentHashMap<Int, JcefOffscreenViewPort>()

  /**
   * Scroll offset read from the last accepted header; a change forces a full-buffer copy on the
   * next update.
   */
  var cefScrollY: Int = 0

  /**
   * Builds one 32-bit value from three colour bytes per 4-byte pixel (byte 3 is never read), so
   * three values span four pixels. Offset picks where the value starts. With offset 1, bits 0–15
   * come from bytes 1 and 0 of the first pixel, and bits 16–31 come from bytes 2 and 1 of the
   * second. Indexes are absolute, so the buffer position is ignored.
   */
  fun fromByteBuffer(bytes: ByteBuffer, firstPixelStart: Int, secondPixelStart: Int, offset: Int): Int {
    return when(offset) {
      0 -> {
        (bytes[firstPixelStart * 4 + 2].toInt() and 0xFF shl 0) or
        (bytes[firstPixelStart * 4 + 1].toInt() and 0xFF shl 8) or
        (bytes[firstPixelStart * 4    ].toInt() and 0xFF shl 16) or
        (bytes[secondPixelStart * 4 + 2].toInt() and 0xFF shl 24)
      }
      1 -> {
        (bytes[firstPixelStart * 4 + 1].toInt() and 0xFF shl 0) or
        (bytes[firstPixelStart * 4    ].toInt() and 0xFF shl 8) or
        (bytes[secondPixelStart * 4 + 2].toInt() and 0xFF shl 16) or
        (bytes[secondPixelStart * 4 + 1].toInt() and 0xFF shl 24)
      }
      else -> {
        (bytes[firstPixelStart * 4    ].toInt() and 0xFF shl 0) or
        (bytes[secondPixelStart * 4 + 2].toInt() and 0xFF shl 8) or
        (bytes[secondPixelStart * 4 + 1].toInt() and 0xFF shl 16) or
        (bytes[secondPixelStart * 4    ].toInt() and 0xFF shl 24)
      }
    }
  }

  /**
   * Reads header values in sequence, mapping logical pixel indexes to physical ones by rounding
   * index times screen scale.
   */
  inner class PixelByteBufferReader(private val buffer: ByteBuffer, private val screenScale: Float) {
    private var offset = 0
    private var pixelIndex = 0

    fun getInt(): Int {
      // At scale 2, the first value reads physical pixels 0 and 2 (logical pixels 0 and 1).
      val result = fromByteBuffer(buffer, (pixelIndex * screenScale).roundToInt(), ((pixelIndex + 1) * screenScale).roundToInt(), offset)
      offset++
      pixelIndex++
      if (offset > 2) {
        // After three values the group of four pixels is used up. The extra increment makes the
        // fourth value start at pixel 4, not pixel 3, so the sequence runs (0,1), (1,2), (2,3),
        // (4,5).
        offset = 0
        pixelIndex++
      }
      return result
    }
  }

  class ViewportData(val idHash: Int,
                     val y: Int,
                     val height: Int)

  private var cefErrorLogged = false

  /**
   * Returns the viewports whose scaled area met any dirty rectangle, in first-hit order. It
   * returns an empty set when the buffer is too small, or when the header names more viewports
   * than are registered.
   */
  fun updateImageFromCef(buffer: ByteBuffer, dirtyRects: Array<out Rectangle>, bufferWidth: Int, bufferHeight: Int): Set<JcefOffscreenViewPort> {
    // The first header value already reads two pixels.
    if (bufferWidth < 2 || bufferHeight < 1) return emptySet()

    val graphicsConfigurationManager = offscreenManager.graphicsConfigurationManager
    val screenScale = graphicsConfigurationManager.screenScale

    val reader = PixelByteBufferReader(buffer, screenScale)
    val cefViewportsCount: Int = reader.getInt()
    // Two leading values plus three per viewport, packed three values per four pixels. With 2
    // viewports that is 8 values, and 32/3 rounds up to 11 pixels.
    val requiredPixels: Int = ceil((3 * cefViewportsCount + 2) * 4 / 3.0).toInt()

    // At scale 2 and 2 viewports the header needs 22 physical pixels, so buffers of 22 pixels or
    // fewer are rejected.
    val mayBeProblemWithDpi = (requiredPixels * screenScale).roundToInt() >= bufferWidth * bufferHeight

    if (cefViewportsCount > viewPorts.size || mayBeProblemWithDpi) return emptySet()

    val cefRealScrollY: Int = reader.getInt()
    // Dirty rectangles are only valid when the page did not scroll since the last update.
    val correctedDirtyRects = if (cefScrollY == cefRealScrollY) {
      dirtyRects
    }
    else { // scroll position changed, so the whole buffer has to be copied
      arrayOf(Rectangle(0, 0, bufferWidth, bufferHeight))
    }

    cefScrollY = cefRealScrollY

    val cefViewports = ArrayList<ViewportData>()
    for (i in 0 until cefViewportsCount) {
      cefViewports.add(ViewportData(reader.getInt(), reader.getInt(), reader.getInt()))
    }

    var boundsChanged = false
    val viewPortsOfInterest = LinkedHashSet<JcefOffscreenViewPort>()

    // The little-endian int view turns each 4-byte pixel into one int for the destination's int
    // data. Its position is moved by every row copy below.
    val source = buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()

    if (!cefErrorLogged && Registry.`is`("jupyter.cef.logging")) {
      // A negative top or height, or a height over 10 000, is treated as a corrupt header.
      if (cefViewports.any { !(it.y >= 0 && it.height >= 0 && it.height <= 10_000) }) {
        logCefError(source, bufferWidth, bufferHeight, cefViewports)
        cefErrorLogged = true
      }
    }

    for(dirtyRect in correctedDirtyRects) {
      for(cefViewport in cefViewports) {
        val viewPort = viewPorts[cefViewport.idHash] ?: continue
        // The header decides the vertical placement; x and width stay as set by addViewPort and
        // changeRasterWidth.
        if (viewPort.bounds.y != cefViewport.y || viewPort.bounds.height != cefViewport.height) {
          viewPort.setBounds(Rectangle(viewPort.bounds.x, cefViewport.y, viewPort.bounds.width, cefViewport.height))
          boundsChanged = true
        }
        // Viewport tops are page coordinates, so subtracting the scroll converts them to buffer
        // coordinates before scaling to physical pixels.
        val viewportBounds = Rectangle(viewPort.bounds.x, viewPort.bounds.y - cefScrollY, viewPort.bounds.width, viewPort.bounds.height)
        val viewportScaledBounds = graphicsConfigurationManager.scaleUpRect(viewportBounds)
        val intersectionRect = dirtyRect.intersection(viewportScaledBounds)
        if (intersectionRect.isEmpty) continue
        viewPortsOfInterest.add(viewPort)
        val destBuffer = viewPort.getOrCreateBuffer()
        val dest = destBuffer.raster?.dataBuffer as? DataBufferInt ?: continue
        var i = 0
        val end = (intersectionRect.y + intersectionRect.height)
        for (y in intersectionRect.y until end) {
          val sourceOffset = y * bufferWidth + intersectionRect.x
          // The target row is counted from the viewport's scaled top. The column is taken directly
          // from the intersection.
          val targetOffset = (i + intersectionRect.y - viewportScaledBounds.y) * viewportScaledBounds.width + intersectionRect.x
          source.position(sourceOffset).get(dest.data, targetOffset, intersectionRect.width)
          i++
        }
        // The buffer origin holds the header, so only the viewport covering it gets the header
        // pixels repainted.
        if (intersectionRect.contains(0, 0)) {
          // paint over the pixels carrying the encoded viewport data with the background color
          val pixelOffset = -viewportScaledBounds.y
          // pixelOffset is the image row that buffer row 0 maps to; the header occupies one scaled
          // logical row.
          val pixelSize = screenScale.roundToInt()
          // Skips repainting when the header row would fall outside the destination image; a header
          // wider than the image is painted over up to the image's width.
          if (pixelSize < destBuffer.width && pixelOffset + pixelSize < destBuffer.height) {
            for(x in 0 until min((requiredPixels * screenScale).roundToInt(), destBuffer.width))
              for(y in pixelOffset until pixelOffset + pixelSize)
                destBuffer.setRGB(x, y, backgroundColor.rgb)
          }
        }
      }
    }
    if (boundsChanged)
      updateTotalHeightIfNeeded()
    if (!cefErrorLogged && Registry.`is`("jupyter.cef.logging")) {
      // Header entries were decoded but none matched a registered viewport on screen.
      if (cefViewports.isNotEmpty() && viewPortsOfInterest.isEmpty()) {
        logCefError(source, bufferWidth, bufferHeight, cefViewports)
        cefErrorLogged = true
      }
    }
    return viewPortsOfInterest
  }

  private fun intBufferToBufferedImage(buffer: IntBuffer, width: Int, height: Int): BufferedImage {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val raster = image.raster
    val dataBuffer = raster.dataBuffer as DataBufferInt
    // Copies limit() ints, so the buffer must hold no more than width times height pixels.
    buffer.get(dataBuffer.data, 0, buffer.limit())
    return image
  }

  private fun logCefError(buffer: IntBuffer, width: Int, height: Int, cefViewports: List<ViewportData>) {
    try {
      // The row copies left the position at the last copied row, so the dump starts again from the
      // first pixel.
      buffer.rewind()
      val image = intBufferToBufferedImage(buffer, width, height)
      // Only the top-left corner, at most 100 by 40 pixels, is encoded, which is enough to include
      // the header.
      val subImage = image.getSubimage(0, 0, min(width, 100), min(height, 40))
      val baos = ByteArrayOutputStream()
      ImageIO.write(subImage, "png", baos)
      val bytes = baos.toByteArray()
      val base64 = String(Base64.getEncoder().encode(bytes))
      val graphicsConfigurationManager = offscreenManager.graphicsConfigurationManager
      val logger = Logger.getInstance(JcefOffScreenRaster::class.java)
      logger.info("=== CEF error ===")
      logger.info("Buffer $width, $height, CEF scroll $cefScrollY, CEF viewports ${cefViewports.size}")
      logger.info("Is hiDpi ${graphicsConfigurationManager.hiDpi}, screen scale ${graphicsConfigurationManager.screenScale}")
      logger.info(if (JreHiDpiUtil.isJreHiDPIEnabled()) {
        "JRE-managed HiDPI"
      }
      else {
        "IDE-managed HiDPI"
      })
      for (it in cefViewports) {
        logger.info("cefViewports: ${it.idHash} ${it.y} ${it.height}")
      }
      for (entry in viewPorts.entries) {
        logger.info("viewPorts: ${entry.key} ${entry.value.bounds.y} ${entry.value.bounds.height}")
      }
      logger.info("buffer: $base64")
      logger.info("=================")
    }
    catch (e: Throwable) {
      val logger = Logger.getInstance(JcefOffScreenRaster::class.java)
      logger.info("=== CEF error ===")
      logger.warn(e)
      logger.info("=================")
    }
  }

  fun updateViewports() {
    // Only viewports that already hold a buffer are refreshed; viewports without one are not given
    // one here.
    viewPorts.values.filter { it.hasBuffer() }.forEach { it.getOrCreateBuffer() }
  }

  /**
   * Moves a viewport to a new key. If the old key is absent nothing happens; an existing entry
   * under the new key is replaced.
   */
  fun updateViewportId(idHashOld: Int, idHashNew: Int) {
    if (idHashOld == idHashNew) return
    val res = viewPorts.remove(idHashOld)
    if (res != null)
      viewPorts[idHashNew] = res
  }

  fun addViewPort(idHash: Int,
                  top: Int,
                  height: Int,
                  viewPortController: JcefOffScreenComponentController): JcefOffscreenViewPort {
    // New viewports start at x 0 and take the raster's current width.
    val result = JcefOffscreenViewPort(Rectangle(0, top, width, height), viewPortController,
                                       offscreenManager.graphicsConfigurationManager)
    result.backgroundColor = backgroundColor
    viewPorts[idHash] = result
    updateTotalHeightIfNeeded()
    return result
  }

  fun removeViewPort(idHash: Int, viewPort: JcefOffscreenViewPort) {
    val removed = viewPorts.remove(idHash) != null
    // Checked only when assertions are enabled; the viewport argument is used only in the message.
    assert(removed) { "View port $viewPort doesn't exist" }
    updateTotalHeightIfNeeded()
  }

  fun changeRasterWidth(newWidth: Int) {
    if (newWidth == width) return
    // Placed after the equality check, so an unchanged width is never validated.
    assert(newWidth > 0) { "$newWidth <= 0" }
    for (it in viewPorts.values) {
      it.setBounds(Rectangle(it.bounds.x, it.bounds.y, newWidth, it.bounds.height))
    }
    width = newWidth
  }

  fun updateTotalHeightIfNeeded() {
    // An empty map leaves the height unchanged; otherwise the height can shrink as well as grow.
    val requiredHeight = viewPorts.map { it.value.bounds.getBottom() }.maxOrNull() ?: return
    if (height == requiredHeight) return
    height = requiredHeight
  }
}
