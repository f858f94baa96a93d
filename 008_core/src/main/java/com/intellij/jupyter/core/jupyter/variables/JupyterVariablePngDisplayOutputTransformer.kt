package com.intellij.jupyter.core.jupyter.variables

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.contains
import com.intellij.jupyter.core.jupyter.nbformat.imagePng

/**
 * Uses the PNG image of a display output when the output contains one.
 */
internal class JupyterVariablePngDisplayOutputTransformer : JupyterVariableDisplayOutputTransformer {
  public override fun transformOutput(dataObject: ObjectNode): String? {
    // Only outputs carrying an "image/png" key are handled; others return null so later extensions
    // or the raw JSON fallback apply.
    if (isPngImage(dataObject)) {
      return dataObject.imagePng
    }
    return null
  }

  /**
   * Checks for the key only, not whether its value is a usable image.
   */
  private fun isPngImage(dataObject: ObjectNode): Boolean {
    return dataObject.contains("image/png")
  }
}
