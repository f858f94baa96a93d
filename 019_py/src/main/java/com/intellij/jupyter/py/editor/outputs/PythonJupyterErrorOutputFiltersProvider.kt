/*
 * Supplies output filters for errors shown in notebook editors. Python-dialect notebooks get a
 * link filter for stack lines and, when the error names an installable package, an install filter.
 * Other notebooks get none.
 */
package com.intellij.jupyter.py.editor.outputs

import com.intellij.execution.filters.Filter
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.error.JupyterErrorOutputFiltersProvider
import com.intellij.jupyter.py.editor.outputs.error.PythonLinkFilter
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.python.run.filter.PythonInstallPackageFilter

class PythonJupyterErrorOutputFiltersProvider : JupyterErrorOutputFiltersProvider {
  override fun getFilters(editor: EditorImpl, exceptionType: String, exceptionValue: String): List<Filter> {
    // Null when the editor has no file or the file is not a backed notebook, which falls to the
    // empty-list branch.
    val notebook = editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }?.notebook

    // A missing-module error, read as "Type: value", gets the filter that offers to install its package.
    val installFilter = editor.project?.takeIf { PythonInstallPackageFilter.getInstallablePackageName(it, editor, "$exceptionType: $exceptionValue") != null }
      ?.let { PythonInstallPackageFilter(it, editor) }

    // `listOfNotNull` drops the install filter when no installable package was found, leaving only
    // the link filter.
    return when (notebook?.language) {
      JupyterPyDialect -> listOfNotNull(PythonLinkFilter(editor), installFilter)
      else -> emptyList()
    }
  }

  /**
   * Reused filters are rebound to the given editor; only install filters hold an editor to update
   * here.
   */
  override fun updateFilters(filters: List<Filter>, editor: EditorImpl) {
    filters.forEach {
      if (it is PythonInstallPackageFilter) {
        it.setEditor(editor)
      }
    }
  }
}
