/*
 * Extension point through which plugins contribute console filters for an error output, keyed by
 * exception type and value.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterErrorOutputFiltersProvider {
  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterErrorOutputFiltersProvider>("com.intellij.jupyter.core.jupyter.output.error.filters.provider")
  }

  fun getFilters(
    editor: EditorImpl,
    exceptionType: String,
    exceptionValue: String
  ): List<Filter>

  /**
   * Receives the final combined filter list and does nothing by default.
   */
  fun updateFilters(filters: List<Filter>, editor: EditorImpl) {}
}
