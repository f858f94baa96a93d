/*
 * Attaches a JupyterExecutionExtension to each processed notebook, keyed by its class.
 */
package com.intellij.jupyter.core.jupyter.editor.execution

import com.intellij.notebooks.visualization.EditorNotebookPostprocessor
import com.intellij.notebooks.visualization.ui.EditorNotebook
import com.intellij.openapi.util.Disposer

class JupyterExecutionExtensionPostprocessor : EditorNotebookPostprocessor {

  override fun postprocess(editorNotebook: EditorNotebook) {
    val newExtension = JupyterExecutionExtension(editorNotebook)
    editorNotebook.addExtension(JupyterExecutionExtension::class, newExtension)
    // Disposer disposes the extension together with the notebook, which also ends its
    // execution-listener subscription.
    Disposer.register(editorNotebook, newExtension)
  }
}
