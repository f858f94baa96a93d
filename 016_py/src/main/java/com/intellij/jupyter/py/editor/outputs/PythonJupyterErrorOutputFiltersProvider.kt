/*
 * Supplies console filters for error output shown in Python notebooks: a link filter whenever the
 * notebook is Python, plus a package-install filter only when the error text names an installable
 * package. Filters built for one editor can later be re-pointed at another through updateFilters.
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
  override suspend fun getFilters(editor: EditorImpl, exceptionType: String, exceptionValue: String): List<Filter> {
    val virtualFile = editor.virtualFile ?: return emptyList()
    val notebookLanguage = BackedNotebookVirtualFile.takeIfBacked(virtualFile)?.notebook?.language
    // Files not backed by a notebook, and notebooks in another language, get no filters.
    if (notebookLanguage != JupyterPyDialect) return emptyList()
    // A missing-module error, read as "Type: value", gets the filter that offers to install its package.
    val installFilter = editor.project?.takeIf { PythonInstallPackageFilter.getInstallablePackageName(it, editor, "$exceptionType: $exceptionValue") != null }
      ?.let { PythonInstallPackageFilter(it, editor) }
    return listOfNotNull(PythonLinkFilter(editor), installFilter)
  }

  /**
   * Only the install filter holds an editor that is reassigned here; other filters are left
   * unchanged.
   */
  override fun updateFilters(filters: List<Filter>, editor: EditorImpl) {
    for (filter in filters)
      if (filter is PythonInstallPackageFilter)
        filter.editor = editor
  }
}
