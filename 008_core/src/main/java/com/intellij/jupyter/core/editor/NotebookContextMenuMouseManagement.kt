/*
 * Attaches the context-menu listener to Jupyter editors only, bound to the editor's disposable so
 * it is removed with the editor; also holds the right-button test the listener uses.
 */
package com.intellij.jupyter.core.editor

import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.mouseButton
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.event.MouseEvent

fun installNotebookContextMenuMouseManager(jupyterEditor: EditorImpl) {
  if (!jupyterEditor.isJupyter) return

  jupyterEditor.addEditorMouseListener(NotebookContextMenuMouseListener(jupyterEditor), jupyterEditor.disposable)
}

fun hasContextMenuMouseButton(event: MouseEvent): Boolean {
  return event.mouseButton == MouseButton.Right
}
