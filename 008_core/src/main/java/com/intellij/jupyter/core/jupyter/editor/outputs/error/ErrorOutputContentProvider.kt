/*
 * Lets extensions replace the lines shown for a Jupyter error output; providers are asked in
 * registration order, falling back to the key's traceback.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.openapi.extensions.ExtensionPointName

fun interface ErrorOutputContentProvider {

  fun getContent(outputDataKey: JupyterErrorOutputDataKey): List<String>?

  companion object {

    val EP_NAME = ExtensionPointName.create<ErrorOutputContentProvider>(
      "com.intellij.jupyter.core.jupyter.errorOutputContentProvider"
    )

    fun getContent(outputDataKey: JupyterErrorOutputDataKey): List<String> {
      // An empty list still wins; only null passes to the next provider.
      return EP_NAME.extensionList.firstNotNullOfOrNull {
        it.getContent(outputDataKey)
      } ?: outputDataKey.traceback
    }
  }
}
