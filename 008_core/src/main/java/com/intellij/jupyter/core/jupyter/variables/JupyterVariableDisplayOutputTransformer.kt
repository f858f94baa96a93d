/*
 * Turns the data object of a variable's display output into text by asking each registered
 * transformer in turn, and falls back to pretty-printed JSON.
 */
package com.intellij.jupyter.core.jupyter.variables

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.extensions.ExtensionPointName

internal interface JupyterVariableDisplayOutputTransformer {
  /**
   * Returning null declines the data, so the next transformer in the extension list gets to try
   * it.
   */
  fun transformOutput(dataObject: ObjectNode): String?

  companion object {
    val EP: ExtensionPointName<JupyterVariableDisplayOutputTransformer> =
      ExtensionPointName.Companion.create<JupyterVariableDisplayOutputTransformer>(
        "com.intellij.jupyter.core.jupyter.variableDisplayOutputTransformer"
      )

    // The first extension that handles the data wins; otherwise the raw JSON is shown
    fun transformOutput(dataObject: ObjectNode): String {
      return EP.extensionList.firstNotNullOfOrNull { it.transformOutput(dataObject) }
             ?: dataObject.toPrettyString()
    }
  }
}
