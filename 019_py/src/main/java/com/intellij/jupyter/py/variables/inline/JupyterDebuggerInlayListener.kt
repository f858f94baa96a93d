/*
 * Routes editor mouse events for debugger inline values. In ENTIRE_NOTEBOOK mode the base listener
 * handles them; in other modes, clicks and hovers go straight to JupyterInlineDebugRenderer
 * inlays. The listener remembers the last hovered inlay, so that inlay gets onMouseExit once the
 * pointer moves elsewhere.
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

/**
 * [DebuggerInlayListener] that delegates to the default handling in
 * [JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK] mode and otherwise forwards
 * clicks and hovers to [JupyterInlineDebugRenderer] inlays itself.
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class JupyterDebuggerInlayListener(project: Project): DebuggerInlayListener(project) {
  companion object {
    fun getInstance(project: Project): JupyterDebuggerInlayListener {
      return project.service()
    }
  }

  private val settings = JupyterSettings.getInstance()
  /**
   * The inlay that last got onMouseMove. It is cleared on every move and set again only while the
   * pointer is over a JupyterInlineDebugRenderer inlay.
   */
  private var jupyterLastHoveredInlay: Inlay<*>? = null

  override fun mouseClicked(event: EditorMouseEvent) {
    // When inline values are off, clicks are dropped entirely, even for the base listener.
    if (!settings.showInlineValues) return

    if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) {
      super.mouseClicked(event)
    } else {
      processClick(event)
    }
  }

  private fun processClick(event: EditorMouseEvent) {
    // Skips clicks that were already consumed.
    if (event.isConsumed) {
      return
    }

    val render = (event.inlay?.renderer as? JupyterInlineDebugRenderer) ?: return

    // ignore clicks on a renderer created less than 200 ms ago
    if (System.currentTimeMillis() - render.createTime < 200) {
      return
    }

    // The inlay is non-null here because the renderer cast above succeeded.
    render.onClick(event.inlay!!, event)

    event.consume()
  }


  override fun mouseMoved(event: EditorMouseEvent) {
    // Unlike mouseClicked, this does not check showInlineValues first.
    if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) {
      super.mouseMoved(event)
      return
    }

    if (jupyterLastHoveredInlay != null) {
      // Exit fires only when the pointer has left that inlay; a move within the same inlay just
      // calls onMouseMove again.
      if (jupyterLastHoveredInlay != event.inlay && jupyterLastHoveredInlay!!.renderer is JupyterInlineDebugRenderer) {
        (jupyterLastHoveredInlay!!.renderer as JupyterInlineDebugRenderer).onMouseExit(jupyterLastHoveredInlay!!)
      }
    }
    jupyterLastHoveredInlay = null
    val inlay = event.inlay ?: return

    if (inlay.renderer is JupyterInlineDebugRenderer) {
      (inlay.renderer as JupyterInlineDebugRenderer).onMouseMove(inlay, event)
      jupyterLastHoveredInlay = inlay
    } else {
      jupyterLastHoveredInlay = null
    }
  }
}
