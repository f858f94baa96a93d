/*
 * Routes mouse clicks and moves on Jupyter inline-value inlays to their renderers, and hands both
 * events to the base debugger listener when inline values cover the entire notebook. A click is
 * dropped when inline values are off, when the event is already consumed, when no Jupyter renderer
 * is under it, or when it comes within 200 ms of the renderer's creation; otherwise the renderer
 * handles it and the event is consumed. Moves track the last hovered inlay so that leaving it
 * sends one exit notice before the next inlay gets the move. There is one instance per project.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.inline.DebuggerInlayListener
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class JupyterRuntimeInlayValuesListener(
  project: Project,
) : DebuggerInlayListener(project) {

  private val settings = JupyterSettings.getInstance()
  /**
   * Last inlay that received onMouseMove; it is compared with the event's inlay on the next move
   * to detect that the pointer left it.
   */
  private var jupyterLastHoveredInlay: Inlay<*>? = null

  /**
   * The on/off check comes first, so turning inline values off also blocks clicks in
   * ENTIRE_NOTEBOOK mode.
   */
  override fun mouseClicked(event: EditorMouseEvent) {
    if (!settings.showInlineValues) return
    if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) {
      super.mouseClicked(event)
      return
    }
    processClick(event)
  }

  private fun processClick(event: EditorMouseEvent) {
    if (event.isConsumed) return
    val inlay: Inlay<*>? = event.inlay
    val render = (inlay?.renderer as? JupyterInlineDebugRenderer) ?: return
    val currentTime = System.currentTimeMillis()

    // ignore clicks that arrive right after the renderer was created
    if (currentTime - render.createTime < 200) return
    // A renderer created at 1000 ms and clicked at 1150 ms is skipped (150 < 200); at 1250 ms it
    // handles the click. Consuming the event makes any later processClick return early.
    render.onClick(inlay, event)
    event.consume()
  }

  override fun mouseMoved(event: EditorMouseEvent) {
    if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) {
      super.mouseMoved(event)
      return
    }
    // Exit fires only when the pointer moved to a different inlay or off all inlays, so moves
    // inside one inlay send no exit.
    jupyterLastHoveredInlay?.let {
      if (it != event.inlay) {
        if (it.renderer is JupyterInlineDebugRenderer) {
          (it.renderer as JupyterInlineDebugRenderer).onMouseExit(it)
        }
      }
    }
    // The field is cleared first and set again only when the current inlay has a Jupyter renderer.
    jupyterLastHoveredInlay = null
    event.inlay?.let {
      if (it.renderer is JupyterInlineDebugRenderer) {
        (it.renderer as JupyterInlineDebugRenderer).onMouseMove(it, event)
        jupyterLastHoveredInlay = it
      } else {
        jupyterLastHoveredInlay = null
      }
    } ?: run {
      jupyterLastHoveredInlay = null
    }
  }

  companion object {
    fun getInstance(project: Project): JupyterRuntimeInlayValuesListener = project.service()
  }
}
