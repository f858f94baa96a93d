/*
 * Picks the lines to display for a notebook error output, letting registered extensions override
 * the raw traceback.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.openapi.extensions.ExtensionPointName

interface ErrorOutputContentProvider {
  companion object {
    private val EP_NAME = ExtensionPointName.create<ErrorOutputContentProvider>("com.intellij.jupyter.core.jupyter.errorOutputContentProvider")

    fun getContent(outputDataKey: JupyterErrorOutputDataKey): List<String> {
      // Extensions are consulted in registration order; the first non-null list wins, else the
      // traceback itself.
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getContent(outputDataKey) } ?: outputDataKey.traceback
    }
  }

  fun getContent(outputDataKey: JupyterErrorOutputDataKey): List<String>?
}
