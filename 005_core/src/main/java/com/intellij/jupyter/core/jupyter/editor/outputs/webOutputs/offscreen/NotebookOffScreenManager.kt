/*
 * Renders the web outputs of every cell in one notebook editor through a single off-screen JCEF
 * browser into a shared raster, and gives each cell output a vertical slice (viewport) of that
 * raster. Outputs are created by createCellOutput and kept by id; bounds that arrive through
 * changeCellBounds are stored and applied to the matching output's viewport. On vertical scroll, a
 * merged update marks which outputs intersect the editor viewport, picks the topmost visible one,
 * and either scrolls the browser page to match it or asks the front end to repaint the visible
 * outputs. Editor resizes are merged and passed to the raster width and browser size, and
 * screen-scale changes refresh viewports and screen info. The browser, load handler, graphics
 * configuration manager and each cell output are Disposer children of this manager.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontRepaintOutputsMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontScrollToOffsetMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.JupyterCefLoadHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenRaster
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.MouseWheelForwarder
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
import javax.swing.JComponent
import javax.swing.SwingUtilities

@Suppress("DEPRECATION")
class NotebookOffScreenManager(internal val editor: EditorImpl, url: String) : Disposable {
    /**
     * Last known top and height per output id. They are kept apart from the outputs so that a
     * viewport can still be built when an output is created after its bounds arrived.
     */
    private val cellOutputBounds = HashMap<String, CellOutputBounds>()
    internal val cellOutputs = HashMap<String, NotebookOffscreenCellOutput>()

    val graphicsConfigurationManager: NotebookGraphicsConfigurationManager

    private val raster: JcefOffScreenRaster
    private val popupManager: NotebookPopupManager
    private val cefHandler: NotebookCefRenderHandler
    private val mouseWheelForwarder: MouseWheelForwarder

    internal val browser: JBCefOsrHandlerBrowser

    private val cefManager: NotebookCefManager
    private val queue: MergingUpdateQueue
    internal var lastEditorContentSize = Dimension(-1, -1)
    private val componentListener = NotebookOffScreenManagerComponentListenerClosure(this)

    /**
     * Merges scroll updates that arrive within 100 ms and runs them on the dispatch thread; it is
     * created on the first scroll event and disposed with this manager.
     */
    private val viewportQueue: MergingUpdateQueue by lazy {
        MergingUpdateQueue("NotebookCellInlayManager Viewport Update", 100, true, null as JComponent?, this, null, true)
    }

    private val scrollListener: AdjustmentListener by lazy {
        // Each scroll-bar adjustment only queues work, so a burst of scroll events collapses into
        // few viewport recalculations.
        AdjustmentListener { viewportQueue.queue(NotebookOffScreenManagerScrollListenerClosure2x1x1(this)) }
    }

    private val graphicsConfigurationListener: NotebookGraphicsConfigurationManager.ScreenScaleChangedListener


    init {
        graphicsConfigurationManager = NotebookGraphicsConfigurationManager.get(editor)
        Disposer.register(this, graphicsConfigurationManager)

        // The raster is as wide as the content without the vertical scroll bar and as tall as the
        // visible part of the editor.
        val width = editor.contentComponent.width - (editor.scrollPane.verticalScrollBar?.width ?: 0)
        raster = JcefOffScreenRaster(width, editor.contentComponent.visibleRect.height, this)
        // Keeps the raster background in step with the notebook editor background for as long as
        // this manager lives.
        raster.apply { NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.bind(this@NotebookOffScreenManager) { backgroundColor = it } }
        popupManager = NotebookPopupManager(raster, editor)

        cefHandler = NotebookCefRenderHandler(popupManager, raster, graphicsConfigurationManager)

        browser = JBCefOsrHandlerBrowser.create(url, cefHandler, false)
        Disposer.register(this, browser)
        mouseWheelForwarder = MouseWheelForwarder(browser, graphicsConfigurationManager)

        val loadHandler = JupyterCefLoadHandler(browser, editor)
        Disposer.register(this, loadHandler)
        browser.jbCefClient.addLoadHandler(loadHandler, browser.cefBrowser)
        browser.setOpenLinksInExternalBrowser(true)
        browser.createImmediately()

        cefManager = NotebookCefManager(editor, raster, popupManager, browser, graphicsConfigurationManager, mouseWheelForwarder)

        // Merges resize requests that arrive within 500 ms.
        queue = MergingUpdateQueue("resize", 500, true, null, this)

        editor.contentComponent.addComponentListener(componentListener)

        editor.scrollPane.verticalScrollBar.addAdjustmentListener(scrollListener)

        // A screen-scale change alters device pixel sizes, so raster viewports are recomputed and
        // the browser is told to re-read screen info.
        graphicsConfigurationListener = NotebookGraphicsConfigurationManager.ScreenScaleChangedListener {
            raster.updateViewports()
            browser.cefBrowser.notifyScreenInfoChanged()
        }
        NotebookGraphicsConfigurationManager.get(editor).listeners.addListener(graphicsConfigurationListener)
    }

    /**
     * Runs after scrolling settles: it sets the shown flag of each output and aligns the browser
     * page offset with the topmost visible output.
     */
    fun updateVisibleViewportsOnScroll() {
        if (cellOutputs.isEmpty()) return
        // Does nothing until at least one output has a viewport of non-zero width.
        if (cellOutputs.values.firstOrNull { (it.viewport?.width ?: 0) != 0 } == null) return
        val visibleComponentsIds = ArrayList<String>()
        var closestVisibleComponent: NotebookOffscreenCellOutput? = null
        var closestY = Int.MIN_VALUE
        val editorViewportRect = editor.scrollPane.viewport.viewRect

        for ((id, valueWrapper) in cellOutputs) {
            val value = valueWrapper.component

            if (value !is NotebookOutputInlayShowable) continue
            // Puts the output's bounds in the editor view's coordinates so they can be tested
            // against the visible view rectangle.
            val visibleRect = SwingUtilities.convertRectangle(value, value.bounds, editor.scrollPane.viewport.view)

            value.shown = editorViewportRect.intersects(visibleRect)

            if (value.shown) {
                visibleComponentsIds.add(id)

                // Among visible outputs that have a viewport, keeps the one with the smallest y;
                // on ties the first one met wins.
                if (valueWrapper.viewport == null || ((closestVisibleComponent != null) && (closestY <= visibleRect.y))) continue

                closestVisibleComponent = valueWrapper
                closestY = visibleRect.y
            }
        }

        if (closestVisibleComponent == null) return

        // Worked example: viewport.y 1200, view y 500, closestY 300 gives scrollTo 1400; with
        // raster height 1800 and view height 600, 400 is less than 600, so scrollTo is clamped to
        // 1200.
        if (raster.height > editorViewportRect.height) {
            val viewport = closestVisibleComponent.viewport!!
            var scrollTo = viewport.y + if (editorViewportRect.y > closestY) (editorViewportRect.y - closestY) else 0
            if (raster.height - scrollTo < editorViewportRect.height) {
                scrollTo = raster.height - editorViewportRect.height
            }

            // When the page is already at the target offset, only a repaint of the visible outputs
            // is requested.
            if (raster.cefScrollY == scrollTo) {
                if (visibleComponentsIds.isNotEmpty()) {
                    launchBackground {
                        BackToFrontRepaintOutputsMessage.sendEvent(cefManager.editor, visibleComponentsIds.toTypedArray())
                    }
                }
            }
            else {
                raster.cefScrollY = scrollTo
                launchBackground {
                    BackToFrontScrollToOffsetMessage.sendEvent(cefManager.editor, scrollTo)
                }
            }
        }
        else {
            // The whole raster fits in the view, so the page offset is reset to zero.
            raster.cefScrollY = 0
            if (visibleComponentsIds.isNotEmpty()) {
                launchBackground {
                    BackToFrontRepaintOutputsMessage.sendEvent(cefManager.editor, visibleComponentsIds.toTypedArray())
                }
            }
        }
    }

    /**
     * Moves the stored bounds and the raster viewport from the old id to the new info id, so a
     * re-rendered output keeps its place until fresh bounds arrive.
     */
    internal fun updateCellOutput(cellOutput: NotebookOffscreenCellOutput, info: JupyterWebOutputInfo) {
        val removedOutputViewPort = cellOutputs.remove(cellOutput.id)?.viewport
        cellOutputBounds.remove(cellOutput.id)
        if (removedOutputViewPort != null) {
            cellOutputBounds.put(
                info.id,
                CellOutputBounds(info.id, removedOutputViewPort.y, removedOutputViewPort.height)
            )
        }

        // The raster identifies viewports by the hash code of the output id.
        raster.updateViewportId(cellOutput.id.hashCode(), info.id.hashCode())

        cellOutput.info = info
        createOrUpdateViewPort(cellOutput)
        cellOutputs[cellOutput.id] = cellOutput
    }

    /**
     * Does nothing while no bounds are known for the output's id.
     */
    private fun createOrUpdateViewPort(output: NotebookOffscreenCellOutput) {
        val cellBounds = cellOutputBounds[output.id]
        cellBounds?.let { bounds ->
            output.createOrUpdateViewPort(Rectangle(0, bounds.top, raster.width, bounds.height))
        }
    }

    /**
     * Returns the output component together with its Disposable; disposing it also removes the map
     * entry.
     */
    fun createCellOutput(info: JupyterWebOutputInfo): Pair<JComponent, Disposable> {
        val id = info.id
        val cellOutput = NotebookOffscreenCellOutput(info, cefManager)
        createOrUpdateViewPort(cellOutput)
        cellOutputs[id] = cellOutput

        Disposer.register(this, cellOutput)
        Disposer.register(cellOutput, Disposable {
            cellComponentDeleted(cellOutput)
        })
        return Pair(cellOutput.component, cellOutput)
    }

    private fun cellComponentDeleted(cellOutput: NotebookOffscreenCellOutput) {
        // Disposing a replaced output must not remove a newer output that now holds the same id.
        if (cellOutputs[cellOutput.id] == cellOutput) {
            cellOutputs.remove(cellOutput.id)
        }
    }

    internal fun changeCellBounds(bounds: Array<CellOutputBounds>) {
        // Blocks the caller until the dispatch thread has applied the bounds. It must not be
        // called on the dispatch thread, where invokeAndWait throws.
        SwingUtilities.invokeAndWait {
            val idToBounds = bounds.map { it.id to it }
            cellOutputBounds.putAll(idToBounds)
            bounds.forEach { b ->
                cellOutputs[b.id]?.createOrUpdateViewPort(Rectangle(0, b.top, raster.width, b.height))
            }
            raster.updateTotalHeightIfNeeded()
        }
    }

    internal fun onSizeChanged(width: Int, height: Int) {
        // A width of zero or less is ignored.
        if (width <= 0) {
            return
        }
        // All resize updates share the identity true, so the queue merges them and runs only the
        // latest.
        queue.queue(Update.create(true) {
            raster.changeRasterWidth(width)
            // The raster takes the width as given, while the browser gets width and height scaled
            // down for HiDPI.
            browser.cefBrowser.wasResized(
                graphicsConfigurationManager.scaleDownHiDPIAware(width),
                graphicsConfigurationManager.scaleDownHiDPIAware(height),
            )
        })
    }


    /**
     * Removes the listeners added in init; the browser and the other registered children are
     * disposed by the Disposer tree.
     */
    override fun dispose() {
        editor.contentComponent.removeComponentListener(componentListener)
        editor.scrollPane.verticalScrollBar.removeAdjustmentListener(scrollListener)

        NotebookGraphicsConfigurationManager.get(editor).listeners.removeListener(graphicsConfigurationListener)
        cellOutputs.clear()
        cefHandler.popupManager.editor = null
    }
}
