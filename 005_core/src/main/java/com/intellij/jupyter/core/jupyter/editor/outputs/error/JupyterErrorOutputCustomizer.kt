/*
 * Supplies the placeholder text shown on a folded error traceback, letting extensions override a
 * bundled default.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterErrorOutputCustomizer {
  fun getFoldedTextPlaceholder(notebook: JupyterNotebook?): String?

  companion object {
    private val EP_NAME = ExtensionPointName.create<JupyterErrorOutputCustomizer>("com.intellij.jupyter.core.errorOutputCustomizer")

    fun getFoldedTextPlaceholder(notebook: JupyterNotebook?): String {
      for (extension in EP_NAME.extensionList) {
        // The first extension returning non-null wins; a null moves on to the next extension, and
        // with none the bundle message is used.
        return extension.getFoldedTextPlaceholder(notebook) ?: continue
      }
      return JupyterBundle.message("notebook.error.output.traceback.python.ellipsis")
    }

  }
}
