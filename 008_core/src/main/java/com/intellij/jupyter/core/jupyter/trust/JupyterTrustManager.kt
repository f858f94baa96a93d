/*
 * Answers and records whole-notebook trust for an editor, backed by `JupyterHashTrustManager`. A
 * file-level trusted flag is used only once: `isTrusted` copies it into the hash store and then
 * clears it.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.recreateWebOutputs
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

object JupyterTrustManager {
  fun isTrusted(editor: Editor): Boolean {
    val notebook = editor.getNotebookOrNull() ?: return false

    val trustedVirtualFile = JupyterFileTrustManager.getForEditor(editor)

    if (trustedVirtualFile?.trusted == true) {
      JupyterHashTrustManager.saveTrustedNotebook(notebook)
      // After the flag is cleared, only `JupyterHashTrustManager` decides later answers.
      trustedVirtualFile.trusted = false
    }

    return JupyterHashTrustManager.getIsTrusted(notebook)
  }

  fun trust(editor: Editor) {
    val notebook = editor.getNotebookFileOrNull()?.getNotebookOrNull() ?: return
    JupyterHashTrustManager.saveTrustedNotebook(notebook)
    // Web outputs are rebuilt under the new trust state. For an editor that is not an
    // `EditorImpl`, trust is saved but its outputs are not rebuilt.
    recreateWebOutputs(editor as? EditorImpl ?: return)
  }
}
