/*
 * Matches error-output lines that begin with the ModuleNotFoundError message. It returns a result
 * that places an install button for the package given at construction.
 */
package com.intellij.jupyter.split.frontend.py

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

class JupyterPyFrontendInstallPackageFilter(private val project: Project,
                                            private val notebookEditor: Editor,
                                            private val packageName: String) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val marker = "ModuleNotFoundError: No module named '"
    // Lines without this prefix produce no result.
    if (!line.startsWith(marker)) return null
    // the button is placed right after "ModuleNotFoundError:"
    val resultItems = arrayOf(
      JupyterFrontendPyInstallPackageButtonItem(project, notebookEditor, entireLength - line.length + 20,
                                                packageName),
      Filter.ResultItem(0, 0, null))
    // entireLength minus the line's length gives the line's start in the whole text. A line
    // starting at 100 puts the button at 120.
    return Filter.Result(listOf(*resultItems))
  }

  /**
   * Returning true lets the filter run while indexes are not ready.
   */
  @ApiStatus.Internal
  override fun isDumbAware(): Boolean {
    return true
  }
}
