/*
 * Lets plugins transform notebooks after loading and before saving. The companion object applies
 * every registered extension: in registration order after loading, and in reverse order before
 * saving. After loading, nothing runs if the extension point is not registered.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterNotebookConverter {
  fun convertAfterLoading(notebook: JupyterNotebook) {}
  fun convertBeforeSave(notebookCopy: JupyterNotebook) {}

  companion object : JupyterNotebookConverter {
    val EP: ExtensionPointName<JupyterNotebookConverter> = ExtensionPointName("com.intellij.jupyter.core.jupyter.nbformat.jupyterNotebookConverter")

    override fun convertAfterLoading(notebook: JupyterNotebook) {
      for (extension in EP.extensionsIfPointIsRegistered) {
        extension.convertAfterLoading(notebook)
      }
    }

    override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
      for (extension in EP.extensionList.asReversed()) {
        extension.convertBeforeSave(notebookCopy)
      }
    }
  }
}
