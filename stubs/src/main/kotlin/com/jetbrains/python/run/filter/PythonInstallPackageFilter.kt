// Stand-in for the host Python plug-in's console filter that offers to install a module an error says is missing.
package com.jetbrains.python.run.filter

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.pythonSdk

class PythonInstallPackageFilter(val project: Project, var editor: EditorImpl? = null) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val (_, packageName) = getInstallablePackageName(project, editor, line) ?: return null
    return Filter.Result(listOf(Filter.ResultItem(entireLength - line.length, entireLength, packageName)))
  }

  companion object {
    private val MISSING_MODULE = Regex("""(?:ModuleNotFoundError|ImportError): No module named '([\w.]+)'""")

    /** The missing module an error line names and the package to install for it (its top-level name), or null. */
    @Suppress("UNUSED_PARAMETER")
    fun getInstallablePackageName(project: Project, editor: EditorImpl?, text: String): Pair<String, String>? {
      val module = MISSING_MODULE.find(text)?.groupValues?.get(1) ?: return null
      return module to module.substringBefore('.')
    }

    /** The Python SDK packages are installed into: the project's. */
    @Suppress("UNUSED_PARAMETER")
    fun getSdk(project: Project, editor: EditorImpl?): Sdk? = project.pythonSdk
  }
}
