/*
 * Resolves the Python Jupyter dialect from a language, kernel name, kernel spec language or MIME
 * type, yielding null when the input is not Python; it is also the default dialect.
 */
package com.intellij.jupyter.py.lang

import com.intellij.jupyter.core.jupyter.lang.JupyterDialectProvider
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

class JupyterPyDialectProvider : JupyterDialectProvider {
  override fun getJupyterDialect(language: Language): Language? =
    JupyterPyDialect.takeIf { language.isKindOf(PythonLanguage.getInstance()) }

  /**
   * Case-sensitive prefix match: "python3" qualifies, "Python3" does not.
   */
  override fun getJupyterDialectByKernelName(kernelName: String): Language? =
    JupyterPyDialect.takeIf { kernelName.startsWith("python") }

  override fun getJupyterDialectByKernelSpecLanguage(language: String): Language? =
    JupyterPyDialect.takeIf { language.startsWith("python")  }

  override fun getLanguageFromMimeType(mimeType: String): Language? =
    JupyterPyDialect.takeIf { mimeType == "text/x-python" }

  override fun getDefaultDialect(): Language = JupyterPyDialect
}
