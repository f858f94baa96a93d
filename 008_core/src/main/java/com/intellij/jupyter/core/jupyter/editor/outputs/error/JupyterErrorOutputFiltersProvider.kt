/*
 * Extension point through which plugins supply console filters for an error output, given the
 * editor and the exception's type and value.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterErrorOutputFiltersProvider {
  fun getFilters(editor: EditorImpl, exceptionType: String, exceptionValue: String): List<Filter>

  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterErrorOutputFiltersProvider>("com.intellij.jupyter.core.jupyter.output.error.filters.provider")
  }
}
