/*
 * Extension point for error-output console filters: getFilters builds filters from an exception's
 * type and value, and updateFilters, which does nothing by default, then receives the combined
 * list of base and provider filters.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterErrorOutputFiltersProvider {
  suspend fun getFilters(editor: EditorImpl, exceptionType: String, exceptionValue: String): List<Filter>

  fun updateFilters(filters: List<Filter>, editor: EditorImpl) {}

  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterErrorOutputFiltersProvider>("com.intellij.jupyter.core.jupyter.output.error.filters.provider")
  }
}
