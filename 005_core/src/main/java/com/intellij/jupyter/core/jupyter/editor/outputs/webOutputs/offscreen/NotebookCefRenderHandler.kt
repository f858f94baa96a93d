/*
 * Takes offscreen rendering callbacks from a CEF browser and sends frames either to the notebook
 * output raster or to the popup. Shared-memory frames are unpacked into a pixel buffer and a
 * dirty-rectangle list, then handled by the same onPaint path as plain buffer frames. Popup frames
 * replace the popup image, while main frames update the raster, and only the viewports the raster
 * reports as changed are notified. View and screen geometry come from the editor's visible area,
 * with the scroll bar width removed, scaled through the graphics configuration manager. Any work
 * that touches Swing components is queued with invokeLater so it runs on the event dispatch
 * thread.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenRaster
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cef.SharedMemoryCache
import java.awt.Cursor
import java.awt.Point
import java.awt.Rectangle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.callback.CefDragData
import org.cef.handler.CefNativeRenderHandler
import org.cef.handler.CefScreenInfo

class NotebookCefRenderHandler(
  val popupManager: NotebookPopupManager,
  private val raster: JcefOffScreenRaster,
  private val graphicsConfigurationManager: NotebookGraphicsConfigurationManager
)
  : CefNativeRenderHandler
{
  private val sharedMemCache = SharedMemoryCache()

  override fun getViewRect(browser: CefBrowser?): Rectangle {
    val r = popupManager.editor?.contentComponent?.visibleRect
    return if (r != null) {
      // The vertical scroll bar width is removed before scaling. For example, a visible width of
      // 1000 with a 15 px scroll bar gives 985, which becomes 493 at scale 2 when the JRE is not
      // HiDPI, and stays 985 when it is.
      val w = r.width - (popupManager.editor?.scrollPane?.verticalScrollBar?.width ?: 0)
      Rectangle(0, 0,
                graphicsConfigurationManager.scaleDownHiDPIAware(w),
                graphicsConfigurationManager.scaleDownHiDPIAware(r.height))
    }
    else
      Rectangle(0, 0, 0, 0)
  }

  // Screen info is built from the view rect and the current scale factor
  override fun getScreenInfo(browser: CefBrowser?, screenInfo: CefScreenInfo): Boolean {
    val viewRect = getViewRect(browser)

    // The same rectangle serves as both the screen rect and the available rect, so the browser
    // sees a screen exactly the size of the visible editor area.
    screenInfo.Set(getDeviceScaleFactor(browser),
                   /*depth=*/24,
                   /*depthPerComponent=*/3,
                   /*isMonochrome=*/false,
                   viewRect, viewRect)
    return true
  }

  // View points are passed through unchanged
  override fun getScreenPoint(browser: CefBrowser?, viewPoint: Point) = viewPoint

  override fun getDeviceScaleFactor(browser: CefBrowser?): Double = graphicsConfigurationManager.screenScale.toDouble()

  override fun onPaintWithSharedMem(browser: CefBrowser?, popup: Boolean, dirtyRectsCount: Int, sharedMemName: String?, boostHandle: Long, width: Int, height: Int) {
    // Nothing to paint without a shared memory name
    if (sharedMemName == null) return

    // The segment is looked up by name and handle, and its size and rect count are overwritten on
    // every call before it is wrapped.
    val sharedMem = sharedMemCache.get(sharedMemName, boostHandle)
    sharedMem.width = width
    sharedMem.height = height
    sharedMem.dirtyRectsCount = dirtyRectsCount

    val buffer = sharedMem.wrapRaster()
    // With no dirty rects reported, the whole frame is treated as dirty.
    var dirtyRects = arrayOf(Rectangle(0, 0, width, height))

    if (dirtyRectsCount > 0) {
      dirtyRects = Array(dirtyRectsCount) { Rectangle() }
      val rectsMem = sharedMem.wrapRects()
      // Each rect is stored as four little-endian ints in the order x, y, width, height. Rect c
      // starts at int index c*4, so rect 2 is read from ints 8 to 11.
      val rects = rectsMem.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
      for (c in 0..dirtyRectsCount - 1) {
        var pos = c * 4
        dirtyRects[c] = Rectangle().apply {
          x = rects[pos++]
          y = rects[pos++]
          this.width = rects[pos++]
          this.height = rects[pos]
        }
      }
    }

    // Delegate to onPaint
    onPaint(browser, popup, dirtyRects, buffer, width, height)
  }

  // Release the cached shared memory segments
  override fun disposeNativeResources() {
    sharedMemCache.dispose()
  }

  override fun onPopupShow(browser: CefBrowser?, show: Boolean) = scheduleOnEdt {
    if (!show)
      popupManager.tryHide()
    else
      popupManager.tryShow()
  }

  override fun onPopupSize(browser: CefBrowser, size: Rectangle) = scheduleOnEdt {
    popupManager.setPopupRect(size)
  }

  override fun onPaint(browser: CefBrowser?,
                       popup: Boolean,
                       dirtyRects: Array<out Rectangle>,
                       buffer: ByteBuffer,
                       width: Int,
                       height: Int) {
    // Any failure while painting is logged here instead of being thrown back into the CEF
    // callback.
    try {
      if (popup) {
        // The whole frame is passed for popup frames, so the image takes the popup's current size.
        popupManager.updatePopupImage(Rectangle(0, 0, width, height), buffer)
        scheduleOnEdt {
          popupManager.tryShow()
        }
      }
      else {
        // The raster returns the ports whose area overlapped the update, and only those get
        // contentChanged.
        val affectedPorts = raster.updateImageFromCef(buffer, dirtyRects, width, height)

        if (affectedPorts.isNotEmpty())
          scheduleOnEdt {
            affectedPorts.forEach {
              it.viewPortComponentController.contentChanged()
            }
          }
      }
    }
    catch (e: Throwable) {
      val logger = Logger.getInstance(NotebookCefRenderHandler::class.java)
      logger.error(e)
    }
  }

  override fun onCursorChange(browser: CefBrowser?, cursor: Int): Boolean {
    scheduleOnEdt {
      popupManager.currentComponent?.cursor = Cursor(cursor)
    }
    return true
  }

  // Returning false refuses the drag, so no native drag is started.
  override fun startDragging(browser: CefBrowser?, dragData: CefDragData?, mask: Int, x: Int, y: Int): Boolean = false

  override fun updateDragCursor(browser: CefBrowser?, operation: Int) {
    // Should never be called, as we always return false in start dragging
  }

  private fun scheduleOnEdt(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}
