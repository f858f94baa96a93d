/*
 * Rebuilds an editor's web outputs: it invalidates the existing ones, reinstalls the web output
 * API, then refreshes the cell inlays if an inlay manager exists.
 */
@file:JvmName("WebOutputsThemeChangedListenerKt")

package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.jupyter.core.jupyter.editor.outputs.invalidateWebOutputs
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.impl.EditorImpl

fun recreateWebOutputs(editor: EditorImpl) {
  invalidateWebOutputs(editor)
  JupyterWebOutputApi.reinstall(editor)
  NotebookCellInlayManager.get(editor)?.refresh()
}
