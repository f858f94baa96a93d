/*
 * Hosts every web output of one notebook editor in a single off-screen JCEF browser, painted into
 * one shared raster in which each output owns a horizontal slice called its viewport. Outputs are
 * created through createCellOutput, and the page reports each output's position through
 * changeCellBounds, which stores the bounds and turns them into viewports. Editor resizes are
 * debounced into raster width changes and browser resize calls. Scroll events are debounced into
 * updateVisibleViewportsOnScroll, which marks outputs as shown or hidden and either scrolls the
 * page or asks it to repaint the visible outputs. Listeners added in init are removed in dispose.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontRepaintOutputsMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontScrollToOffsetMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.JupyterCefLoadHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenRaster
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefOsrHandlerBrowser
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.event.AdjustmentListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities

class NotebookOffScreenManager(internal val editor: EditorImpl, url: String?) : Disposable {
  /**
   * Bounds keyed by output id are kept even when no output with that id exists yet, so
   * createCellOutput and updateCellOutput can apply bounds that arrived first.
   */
  private val cellOutputBounds = HashMap<String, CellOutputBounds>()
  internal val cellOutputs = HashMap<String, NotebookOffscreenCellOutput>()

  val graphicsConfigurationManager = NotebookGraphicsConfigurationManager.get(editor).also { Disposer.register(this, it) }


  /**
   * The starting width leaves out the vertical scrollbar, the same subtraction the resize listener
   * applies later.
   */
  private val raster: JcefOffScreenRaster = JcefOffScreenRaster(
    editor.contentComponent.width - (editor.scrollPane.verticalScrollBar?.width ?: 0),
    editor.contentComponent.visibleRect.height,
    this,
  ).also { raster ->
    Disposer.register(this, raster)
    NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.bind(this) { raster.backgroundColor = it }
  }
  private val popupManager = NotebookPopupManager(raster, editor)

  private val cefHandler = NotebookCefRenderHandler(
    popupManager = popupManager,
    raster = raster,
    graphicsConfigurationManager = graphicsConfigurationManager,
  )

  /**
   * A null url loads an empty address and skips createImmediately, so the native browser is
   * created only once a real page is known.
   */
  internal val browser = JBCefOsrHandlerBrowser.create(url ?: "", cefHandler, false)
    .also { Disposer.register(this, it) }
    .also { it.jbCefClient.setProperty("JBCefClient.JSQuery.poolSize", 2) }
    .also { JupyterCefLoadHandler(it, editor).also { cefLoadHandler -> Disposer.register(this, cefLoadHandler) }.let { cefLoadHandler -> it.jbCefClient.addLoadHandler(cefLoadHandler, it.cefBrowser) } }
    .also { it.setOpenLinksInExternalBrowser(true) }
    .also { if (url != null) it.createImmediately() }

  private val cefManager = NotebookCefManager(editor, raster, popupManager, browser, graphicsConfigurationManager)

  private val queue = MergingUpdateQueue("resize", 500, true, null, this)

  /**
   * The value -1,-1 never equals a real visible size, so the first resize event always gets
   * through.
   */
  private var lastEditorContentSize = Dimension(-1, -1)
  private val componentListener = object : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
      val visibleRectSize = editor.contentComponent.visibleRect.size
      if (lastEditorContentSize == visibleRectSize) {
        return
      }
      lastEditorContentSize = visibleRectSize
      onSizeChanged(visibleRectSize.width - (editor.scrollPane.verticalScrollBar?.width ?: 0), visibleRectSize.height)
    }
  }
  /**
   * Scroll changes are merged over 100 ms, so a burst of scroll events ends in a single viewport
   * update.
   */
  private val viewportQueue by lazy {
    MergingUpdateQueue("NotebookCellInlayManager Viewport Update", 100, true, null, this, null, true)
  }
  private val scrollListener by lazy {
    AdjustmentListener {
      viewportQueue.queue(object : Update("Scroll change") {
        override fun run() {
          updateVisibleViewportsOnScroll()
        }
      })
    }
  }
  /**
   * A screen scale change alters the pixel size of every viewport, so viewports are recomputed and
   * the browser is told the screen info changed.
   */
  private val graphicsConfigurationListener = NotebookGraphicsConfigurationManager.ScreenScaleChangedListener {
    raster.updateViewports()
    browser.cefBrowser.notifyScreenInfoChanged()
  }

  init {
    editor.contentComponent.addComponentListener(componentListener)
    editor.scrollPane.verticalScrollBar.addAdjustmentListener(scrollListener)

    NotebookGraphicsConfigurationManager.get(editor).listeners.addListener(graphicsConfigurationListener)
  }

  fun updateVisibleViewportsOnScroll() {
    if (cellOutputs.isEmpty())
      return

    // No output has a nonzero-width viewport until bounds have arrived, so scrolling or repainting
    // would act on empty geometry.
    if (cellOutputs.values.firstOrNull { (it.viewport?.width ?: 0) != 0 } == null)
      return

    val visibleComponentIds = mutableListOf<String>()


    var firstVisibleComponent: NotebookOffscreenCellOutput? = null
    var firstVisibleComponentY = Int.MIN_VALUE
    val editorViewportRect = editor.scrollPane.viewport.viewRect

    // Outputs are compared in the coordinates of the scroll pane's view, and the topmost shown one
    // becomes the anchor for the page scroll offset.
    cellOutputs.forEach { (id, cellInlay) ->
      val component = cellInlay.component

      if (component is NotebookOutputInlayShowable) {
        val componentRect = SwingUtilities.convertRectangle(component, component.bounds, editor.scrollPane.viewport.view)
        component.shown = editorViewportRect.intersects(componentRect)
        if (component.shown) {
          visibleComponentIds.add(id)
          if (firstVisibleComponent == null || firstVisibleComponentY > componentRect.y) {
            firstVisibleComponent = cellInlay
            firstVisibleComponentY = componentRect.y
          }
        }
      }
    }

    if (firstVisibleComponent == null) {
      return
    }

    // When the raster is taller than the viewport it must scroll. Example: anchor viewport.y=1000,
    // view y=500, anchor y=300 gives offset 1200. With raster height 1500 and view height 400,
    // only 300 pixels would remain, so the offset is clamped to 1100.
    if (raster.height > editorViewportRect.height) {

      val viewport = firstVisibleComponent!!.viewport!!
      var componentOffset = viewport.y + if (editorViewportRect.y > firstVisibleComponentY) {
        editorViewportRect.y - firstVisibleComponentY
      }
      else {
        0
      }
      if (raster.height - componentOffset < editorViewportRect.height) {
        componentOffset = raster.height - editorViewportRect.height
      }

      // If the offset is unchanged, the visible outputs are only repainted. Otherwise the new
      // offset is stored and sent to the page.
      if (raster.cefScrollY == componentOffset) {
        if (visibleComponentIds.isNotEmpty()) {
          BackToFrontRepaintOutputsMessage.sendEvent(cefManager.editor, visibleComponentIds.toTypedArray())
        }
      }
      else {
        raster.cefScrollY = componentOffset
        BackToFrontScrollToOffsetMessage.sendEvent(cefManager.editor, componentOffset)
      }
    }
    else {
      // The whole raster fits in view, so the page scroll is reset to the top.
      raster.cefScrollY = 0
      if (visibleComponentIds.isNotEmpty()) {
        BackToFrontRepaintOutputsMessage.sendEvent(cefManager.editor, visibleComponentIds.toTypedArray())
      }
    }
  }

  internal fun updateCellOutput(cellOutput: NotebookOffscreenCellOutput, info: JupyterWebOutputInfo) {
    // The output is removed under its current id and put back after info changes, so the map key
    // follows the id the output reports after the update.
    cellOutputs.remove(cellOutput.id)
    cellOutput.info = info
    val bounds = cellOutputBounds.get(info.id)
    if (bounds != null) {
      cellOutput.createOrUpdateViewPort(Rectangle(0, bounds.top, raster.width, bounds.height))
    }
    cellOutputs[cellOutput.id] = cellOutput
  }

  fun createCellOutput(info: JupyterWebOutputInfo): Pair<JComponent, Disposable> {
    val id = info.id
    // Bounds that arrived before the output existed are passed in here so its viewport can be set
    // up at once.
    val output = NotebookOffscreenCellOutput(info, cefManager, cellOutputBounds.get(id))
    cellOutputs[id] = output

    Disposer.register(this, output)
    // Disposing the manager disposes every output, and disposing an output drops it from the map.
    Disposer.register(output) { cellComponentDeleted(output) }

    return Pair(output.component, output)
  }

  private fun cellComponentDeleted(cellOutput: NotebookOffscreenCellOutput) {
    // The identity check keeps a newer output registered under the same id from being removed.
    if (cellOutputs[cellOutput.id] == cellOutput) {
      cellOutputs.remove(cellOutput.id)
    }
  }

  internal fun changeCellBounds(bounds: Array<CellOutputBounds>) {
    // Blocks the caller until the bounds are applied on the event dispatch thread.
    // SwingUtilities.invokeAndWait throws if it is called from that thread itself.
    SwingUtilities.invokeAndWait {
      cellOutputBounds.putAll(bounds.map { Pair(it.id, it) })
      bounds.forEach { bound ->
        cellOutputs.get(bound.id)?.let {
          // Each viewport spans the full raster width, at the top and height reported by the page.
          it.createOrUpdateViewPort(Rectangle(0, bound.top, raster.width, bound.height))
        }
      }
      // The total height is checked after all viewports change, so the raster grows or shrinks
      // once per batch.
      raster.updateTotalHeightIfNeeded()
    }
  }

  internal fun onSizeChanged(width: Int, height: Int) {
    // A non-positive width, as seen before layout, is ignored so the raster never gets an empty
    // width.
    if (width <= 0) {
      return
    }
    // All resize updates share the identity true and merge over 500 ms, so only the latest size is
    // applied. The browser gets the size scaled down for HiDPI screens.
    queue.queue(Update.create(true) {
      raster.changeRasterWidth(width)
      browser.cefBrowser.wasResized(graphicsConfigurationManager.scaleDownHiDPIAware(width),
                                    graphicsConfigurationManager.scaleDownHiDPIAware(height))
    })
  }

  override fun dispose() {
    editor.contentComponent.removeComponentListener(componentListener)
    editor.scrollPane.verticalScrollBar.removeAdjustmentListener(scrollListener)

    NotebookGraphicsConfigurationManager.get(editor).listeners.removeListener(graphicsConfigurationListener)

    // The outputs are disposed through their Disposer registration, so here the map only needs to
    // be cleared.
    cellOutputs.clear()

    cefHandler.popupManager.editor = null
  }
}
