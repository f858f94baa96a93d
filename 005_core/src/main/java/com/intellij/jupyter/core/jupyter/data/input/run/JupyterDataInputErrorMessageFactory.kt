/*
 * Lets registered extensions turn an error text into a language-specific message; the companion
 * implements the interface itself, so callers need no instance.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterDataInputErrorMessageFactory {
  fun makeErrorMessage(text: String, language: Language): String?

  companion object : JupyterDataInputErrorMessageFactory {
    private val EP: ExtensionPointName<JupyterDataInputErrorMessageFactory> = ExtensionPointName("com.intellij.jupyter.core.jupyter.data.input.run.jupyterDataInputErrorMessageFactory")
    override fun makeErrorMessage(text: String, language: Language): String? {
      // The first non-null answer in list order wins; null comes back if none answer.
      return EP.extensionList.firstNotNullOfOrNull { it.makeErrorMessage(text, language) }
    }

  }
}
