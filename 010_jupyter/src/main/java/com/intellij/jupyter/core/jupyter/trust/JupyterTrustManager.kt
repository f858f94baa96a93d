/*
 * Decides whether the notebook in an editor is trusted, and rebuilds web-rendered outputs after
 * trust is granted. JupyterHashTrustManager holds the trust state for each notebook. isTrusted
 * also moves a flag from the older file-path based manager into that store and then clears it, so
 * the move happens once. trust saves the notebook and, for an EditorImpl, calls
 * recreateWebOutputs.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.ui.traverseChildrenBreadthFirst
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

object JupyterTrustManager {
  fun recreateWebOutputs(editor: EditorImpl) {
    // Runs first: clears output keys, then reinstalls the web output API, then forces all cell
    // inlays to update.
    invalidateWebOutputs(editor)
    JupyterWebOutputApi.reinstall(editor)
    NotebookCellInlayManager.get(editor)?.forceUpdateAll()
  }

  fun isTrusted(editor : Editor) : Boolean {
    // An editor with no notebook counts as untrusted.
    val notebook = editor.getNotebookOrNull() ?: return false

    // migrate trust from the file-path based manager to the hash based one
    val oldManager = JupyterFileTrustManager.getForEditor(editor)
    if (oldManager?.trusted == true) {
      JupyterHashTrustManager.saveTrustedNotebook(notebook)
      oldManager.trusted = false
    }

    return JupyterHashTrustManager.getIsTrusted(notebook)
  }

  fun trust(editor: Editor) {
    editor.getNotebookFileOrNull()?.getNotebookOrNull()?.let { notebook ->
      JupyterHashTrustManager.saveTrustedNotebook(notebook)
      (editor as? EditorImpl)?.let { recreateWebOutputs(it) }
    }
  }

  /**
   * Walks every descendant component breadth-first and clears the "NotebookOutputDataKey" client
   * property wherever it is set.
   */
  fun invalidateWebOutputs(editor: Editor) {
    val component = editor.component
    for (c in component.traverseChildrenBreadthFirst()) {
      if (c is JComponent && c.getClientProperty("NotebookOutputDataKey") != null)
        c.putClientProperty("NotebookOutputDataKey", null)
    }
  }
}
