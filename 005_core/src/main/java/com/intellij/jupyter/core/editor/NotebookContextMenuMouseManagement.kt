/*
 * Adds NotebookContextMenuMouseListener only to Jupyter editors, removes it with the editor's
 * disposable, and checks whether a mouse event uses the right button.
 */
package com.intellij.jupyter.core.editor

import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.getMouseButton
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.event.MouseEvent

/**
 * Installs the context menu mouse listener on Jupyter editors.
 */
fun installNotebookContextMenuMouseManager(jupyterEditor: EditorImpl) {
  // Non-Jupyter editors get no listener.
  if (!jupyterEditor.isJupyter()) return

  jupyterEditor.addEditorMouseListener(NotebookContextMenuMouseListener(jupyterEditor), jupyterEditor.disposable)
}

internal fun hasContextMenuMouseButton(event: MouseEvent): Boolean {
  return getMouseButton(event) == MouseButton.Right
}
