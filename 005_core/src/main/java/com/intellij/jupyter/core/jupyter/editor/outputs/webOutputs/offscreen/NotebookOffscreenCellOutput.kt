/*
 * Wraps one web output in a panel that hosts an offscreen JCEF view, created lazily on the first
 * viewport update and reused afterwards. The first createOrUpdateViewPort call builds the view,
 * ties its disposal to this output, resolves the output's notebook cell to an interval pointer and
 * installs a popup menu chosen by cell type. Later calls only replace the existing viewport's
 * bounds.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenViewComponent
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.util.Disposer
import com.intellij.ui.PopupHandler
import java.awt.BorderLayout
import java.awt.Rectangle

class NotebookOffscreenCellOutput(var info: JupyterWebOutputInfo, private val cefManager: NotebookCefManager) : Disposable.Default {
  val component = JupyterWebOutputPanel(this)

  internal val id: String get() = info.id

  val viewport: Rectangle? get() = component.viewComponent?.viewPort?.bounds

  fun createOrUpdateViewPort(bounds: Rectangle) {
    val component = component.viewComponent
    // Creation takes only the vertical extent; the x and width of bounds are not used on this
    // path.
    if (component == null) createPort(bounds.y, bounds.height)
    else component.viewPort.bounds.bounds = bounds
  }

  private fun createPort(top: Int, height: Int) {
    val component = JcefOffScreenViewComponent(id.hashCode(), cefManager, top, height)
    Disposer.register(this, component)

    component.initViewComponent()
    this.component.viewComponent = component
    this.component.add(component, BorderLayout.CENTER)
    this.component.revalidate()
  }

  private fun JcefOffScreenViewComponent.initViewComponent() {
    // Runs the setup on the event dispatch thread, waiting for it when called from another thread.
    invokeAndWaitIfNeeded {
      val cellId = info.cellId
      // A cell id takes precedence over the stored index; if the notebook, cell or its index
      // cannot be found, setup stops without a pointer or popup menu.
      val index = if (cellId != null) {
        val notebook = cefManager.editor.notebookOrNull ?: return@invokeAndWaitIfNeeded
        val cell = notebook.getCellById(cellId) ?: return@invokeAndWaitIfNeeded
        cell.index ?: return@invokeAndWaitIfNeeded
      }
      else {
        info.cellIndex
      }

      val pointer = NotebookIntervalPointerFactory.get(cefManager.editor).getForOrdinalIfExists(index) ?: return@invokeAndWaitIfNeeded

      val type = pointer.get()?.type
      val isCode = type == NotebookCellLines.CellType.CODE
      this.intervalPointer = pointer
      PopupHandler.installPopupMenu(this, if (isCode) "JupyterWebOutputPopupActions" else "JupyterMarkdownOutputPopupActions", "JcefOffScreenViewComponent")
    }
  }

  override fun toString(): String = "NotebookOffscreenCellOutput(id='$id', index=${info.cellIndex}, cellId=${info.cellId}, cellIndex=${info.cellIndex})"
}
