/*
 * Supplies the action group id used as the context menu for console editors set up by
 * JupyterOutputConsoleView.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.console

import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.ContextMenuPopupHandler

object JupyterOutputConsoleViewPopupHandler : ContextMenuPopupHandler.ById() {
  override fun getActionGroupId(event: EditorMouseEvent): String = "JupyterTextOutputPopupActions"
}
