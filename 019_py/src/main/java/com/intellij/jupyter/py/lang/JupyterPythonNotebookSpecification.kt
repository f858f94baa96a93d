/*
 * Describes Python notebooks: only the Python Jupyter dialect is supported and cell separators are
 * hidden.
 */
package com.intellij.jupyter.py.lang

import com.intellij.jupyter.core.core.api.lang.NotebookSpecification
import com.intellij.jupyter.py.psi.JupyterPyDialect

class JupyterPythonNotebookSpecification : NotebookSpecification {
  override val showCellSeparators: Boolean
    get() = false
  override val supportedLanguages: Set<JupyterPyDialect> = setOf(JupyterPyDialect)
}
