package com.intellij.jupyter.split.frontend.py

import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

/**
 * The Python dialect of notebook code cells on the frontend of the split; a kind of Python, so
 * Python's line indent applies to it.
 */
class JupyterFrontendPyDialect private constructor() : Language(PythonLanguage.getInstance(), "JupyterFrontendPython") {
  companion object {
    @JvmField
    val INSTANCE: JupyterFrontendPyDialect = JupyterFrontendPyDialect()
  }
}
