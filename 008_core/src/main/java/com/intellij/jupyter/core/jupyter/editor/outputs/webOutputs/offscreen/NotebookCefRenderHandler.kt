/*
 * Receives rendering callbacks from an off-screen CEF browser and turns them into notebook editor
 * updates. Page frames go into the shared raster, and popup frames go to the popup manager. The
 * viewport and scale reported back to the browser come from the editor's visible area and the
 * graphics configuration manager. Frames can also arrive through named shared memory, which is
 * decoded into the same paint path. Every Swing change is posted to the event dispatch thread.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenRaster
import org.cef.browser.CefBrowser
import org.cef.callback.CefDragData
import org.cef.handler.CefNativeRenderHandler
import org.cef.handler.CefScreenInfo
import java.awt.Cursor
import java.awt.Point
import java.awt.Rectangle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.swing.SwingUtilities

class NotebookCefRenderHandler(
  val popupManager: NotebookPopupManager,
  private val raster: JcefOffScreenRaster,
  private val graphicsConfigurationManager: NotebookGraphicsConfigurationManager
) : CefNativeRenderHandler {
  private val sharedMemCache = SharedMemoryCache()

  /**
   * The width excludes the vertical scrollbar and is scaled down unless the JRE already applies
   * HiDPI scaling. For example, at scale 2 without JRE HiDPI, a visible width of 1016 with a
   * 16-pixel scrollbar gives 500. If there is no editor, an empty rectangle is returned.
   */
  override fun getViewRect(browser: CefBrowser?): Rectangle {
    return popupManager.editor?.contentComponent?.visibleRect?.let {
      val visibleRect = Rectangle(
        0, 0,
        graphicsConfigurationManager.scaleDownHiDPIAware(it.width - (popupManager.editor?.scrollPane?.verticalScrollBar?.width ?: 0)),
        graphicsConfigurationManager.scaleDownHiDPIAware(it.height)
      )
      visibleRect
    }
    ?: Rectangle(0,0, 0,0)
  }

  override fun getScreenInfo(browser: CefBrowser?, screenInfo: CefScreenInfo): Boolean {
    val viewRect = getViewRect(browser)
    // The view rectangle is passed as both the screen and the available area, so the browser
    // treats the editor viewport as its whole screen.
    screenInfo.Set(
      getDeviceScaleFactor(browser),
      24,
      3,
      false,
      viewRect,
      viewRect
    )

    return true
  }

  override fun getScreenPoint(browser: CefBrowser?, viewPoint: Point): Point {
    return viewPoint
  }

  override fun getDeviceScaleFactor(browser: CefBrowser?): Double {
    return graphicsConfigurationManager.screenScale.toDouble()
  }

  /**
   * A null name skips the frame. Otherwise the cached memory block for that name is reused, and
   * the block is stamped with the current time.
   */
  fun onPaintWithSharedMem(
    browser: CefBrowser?,
    popup: Boolean,
    dirtyRectsCount: Int,
    sharedMemName: String?,
    boostHandle: Long,
    width: Int,
    height: Int
  ) {
    if (sharedMemName == null) {
      return
    }

    val memory = sharedMemCache.get(sharedMemName, boostHandle)
    memory.setWidth(width)
    memory.setHeight(height)
    memory.setDirtyRectsCount(dirtyRectsCount)
    memory.lasUsedMs = System.currentTimeMillis()

    val buffer = memory.wrapRaster()
    // When no dirty rectangles are reported, one rectangle covers the whole frame. For example, a
    // count of 0 at 800x600 gives the single rectangle (0,0,800,600).
    val dirtyRects = Array(if (dirtyRectsCount > 0) dirtyRectsCount else 1) { Rectangle(0, 0, width, height) }
    if (dirtyRectsCount > 0) {
      // each dirty rect is stored as four little-endian ints: x, y, width, height
      val rectsMem = memory.wrapRects()
      val rects = rectsMem.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()

      for (c in 0 until dirtyRectsCount) {
        // Rectangle c starts at int index c*4, so rectangle 2 reads ints 8 to 11.
        val pos = c * 4
        val r = Rectangle()
        r.x = rects[pos]
        r.y = rects[pos + 1]
        r.width = rects[pos + 2]
        r.height = rects[pos + 3]
        dirtyRects[c] = r
      }
    }
    onPaint(browser, popup, dirtyRects, buffer, width, height)
  }

  override fun disposeNativeResources() {
    sharedMemCache.dispose()
  }

  override fun onPopupShow(browser: CefBrowser?, show: Boolean) {
    // CEF calls these handlers off the event dispatch thread, so popup visibility changes are
    // queued onto it.
    scheduleOnEdt {
      if (!show) {
        popupManager.tryHide()
      } else {
        popupManager.tryShow()
      }
    }
  }

  override fun onPopupSize(browser: CefBrowser, size: Rectangle) {
    scheduleOnEdt {
      popupManager.setPopupRect(size)
    }
  }

  override fun onPaint(
    browser: CefBrowser?,
    popup: Boolean,
    dirtyRects: Array<Rectangle>,
    buffer: ByteBuffer,
    width: Int,
    height: Int
  ) {
    // Popup frames bypass the raster.
    if (popup) {
      // The whole frame is passed on for popups, so the image takes the popup's current size.
      popupManager.updatePopupImage(Rectangle(0, 0, width, height), buffer)
      scheduleOnEdt {
        popupManager.tryShow()
      }
    } else {
      // Only viewports that the raster reports as touched by this frame are notified.
      val affectedPorts = raster.updateImageFromCef(buffer, dirtyRects, width, height)
      if (affectedPorts.isNotEmpty()) {
        scheduleOnEdt {
          affectedPorts.forEach {
            it.viewPortComponentController.contentChanged()
          }
        }
      }
    }
  }

  /**
   * Returning true reports the cursor change as handled.
   */
  override fun onCursorChange(browser: CefBrowser?, cursor: Int): Boolean {
    scheduleOnEdt {
      popupManager.getCurrentComponent()?.cursor = Cursor(cursor)
    }
    return true
  }

  override fun startDragging(browser: CefBrowser?, dragData: CefDragData?, mask: Int, x: Int, y: Int): Boolean {
    // Returning false declines to start native dragging.
    return false
  }

  override fun updateDragCursor(browser: CefBrowser?, operation: Int) {
  }

  private fun scheduleOnEdt(runnable: Runnable) {
    SwingUtilities.invokeLater(runnable)
  }

}
