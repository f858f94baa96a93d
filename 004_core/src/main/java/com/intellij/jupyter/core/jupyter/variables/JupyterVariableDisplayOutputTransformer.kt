/*
 * Turns a notebook output into one string for showing a variable's value. Stream text is joined
 * with no separator, and display data yields the first match among Kotlin dataframe JSON, PNG
 * image, HTML and plain text. Any other output kind is offered to the registered extensions in
 * turn.
 */
package com.intellij.jupyter.core.jupyter.variables

import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.getImagePng
import com.intellij.jupyter.core.jupyter.nbformat.getKotlinDfJson
import com.intellij.jupyter.core.jupyter.nbformat.getTextHtml
import com.intellij.jupyter.core.jupyter.nbformat.getTextPlain
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterVariableDisplayOutputTransformer {
  fun transformOutput(jupyterOutput: JupyterOutput): String?

  companion object {
    val EP = ExtensionPointName.create<JupyterVariableDisplayOutputTransformer>(
      "com.intellij.jupyter.core.jupyter.variableDisplayOutputTransformer"
    )

    fun transformOutput(jupyterOutput: JupyterOutput): String? {
      return when (jupyterOutput) {
        is JupyterStreamOutput -> jupyterOutput.text.joinToString(separator = "")

        is JupyterDisplayDataOutput -> {
          val dataObject = jupyterOutput.data.json

          // Order sets priority, so a bundle with both HTML and plain text yields the HTML. The
          // result is null when all four getters return null.
          getKotlinDfJson(dataObject) ?: getImagePng(dataObject) ?: getTextHtml(dataObject) ?: getTextPlain(dataObject)
        }
        else -> {
          // The first non-null extension result is returned and later extensions are not asked;
          // the result is null if none answers.
          for (transformer in EP.extensionList) {
            transformer.transformOutput(jupyterOutput)?.also { return it }
          }
          return null
        }
      }
    }
  }
}
