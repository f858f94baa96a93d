/*
 * Decides and grants trust for the notebook shown in an editor, leaving storage to
 * JupyterHashTrustManager. isTrusted first moves any path-based trust into the hash store. trust
 * stores the hash and then rebuilds the editor's web outputs so they render with the new status.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

object JupyterTrustManager {

  fun isTrusted(editor: Editor): Boolean {
    val notebook = editor.notebookOrNull ?: return false

    // Migrate trust stored by file path into the hash-based storage
    val pathTrustManager = JupyterFileTrustManager.getForEditor(editor)
    if (pathTrustManager?.trusted == true) {
      JupyterHashTrustManager.saveTrustedNotebook(notebook)
      // Clearing the path flag makes this migration run only once per file.
      pathTrustManager.trusted = false
    }

    // In the end always use HashManager
    return JupyterHashTrustManager.getIsTrusted(notebook)
  }

  fun trust(editor: Editor) {
    val backedNotebookVirtualFile = editor.notebookFileOrNull
    // Nothing happens if the editor has no backing notebook file, and outputs are only rebuilt for
    // an EditorImpl.
    backedNotebookVirtualFile?.notebookOrNull?.also { notebook ->
      JupyterHashTrustManager.saveTrustedNotebook(notebook)
      (editor as? EditorImpl)?.also { recreateWebOutputs(it) }
    }
  }

  fun recreateWebOutputs(editor: EditorImpl) {
    // Reinstall web outputs (handle trusted status)
    JupyterWebOutputApi.reinstall(editor)
    // Refresh all inlays
    NotebookCellInlayManager.get(editor)?.refresh()
  }

}
