package com.intellij.jupyter.py.editor.handlers

import com.intellij.jupyter.core.jupyter.data.input.run.JupyterDataInputErrorMessageFactory
import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

/** In a Python notebook, a data input cell that can't be read runs code that raises the error with its text. */
class PythonDataInputErrorMessageFactory : JupyterDataInputErrorMessageFactory {
  override fun makeErrorMessage(text: String, language: Language): String? {
    if (!language.isKindOf(PythonLanguage.INSTANCE)) return null
    // Backslashes are escaped before quotes; the other order would double the backslash added in
    // front of each quote.
    return "raise FileNotFoundError(\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\")"
  }
}
