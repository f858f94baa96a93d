/*
 * Renders a Jupyter error output as stderr text in a console view, adds hyperlink filters from
 * registered providers, and folds the traceback above the exception line. setContent stores the
 * exception type and value, then reinstalls filters only when that pair changes. loadFilterList
 * disposes the previous provider filters, collects new ones, and lets each provider adjust the
 * combined list. updateFoldings uses the stored type to find where to end the fold.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.execution.process.ProcessOutputType
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.util.setContent
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

class JupyterErrorOutputConsoleView(
  editor: EditorImpl,
  parentComponent: ErrorTextOutputComponent
) : JupyterOutputConsoleView<JupyterErrorOutputDataKey>(editor, parentComponent) {

  private var exceptionType: String? = null
  private var exceptionValue: String? = null
  private var errorFilters: List<Filter> = emptyList()

  override fun setContent(outputDataKey: JupyterErrorOutputDataKey) {
    // Compared before the fields are overwritten, so re-rendering the same exception skips
    // rebuilding the provider filters.
    val isTheSameError = exceptionType == outputDataKey.exceptionType && exceptionValue == outputDataKey.exceptionValue

    exceptionType = outputDataKey.exceptionType
    exceptionValue = outputDataKey.exceptionValue

    val contentStrings = ErrorOutputContentProvider.getContent(outputDataKey)
    setContent(this, contentStrings, ProcessOutputType.STDERR)

    if (!isTheSameError) installFilters()
  }

  override suspend fun loadFilterList(): List<Filter> {
    errorFilters.forEach { if (it is Disposable) Disposer.dispose(it) }
    errorFilters = emptyList()

    // Local copies let the null check below smart-cast them to String.
    val type = exceptionType
    val value = exceptionValue

    val superFilters = super.loadFilterList()

    // Only the provider filters are kept here, so that they can be disposed on the next reload
    errorFilters = run {
      // Without both type and value, no provider is queried and only the base filters are
      // returned.
      if (type == null || value == null) return@run emptyList()
      JupyterErrorOutputFiltersProvider.EP_NAME.extensionList.flatMap { provider ->
        provider.getFilters(notebookEditorImpl, type, value)
      }
    }

    val existingFilters = superFilters + errorFilters
    // Runs only after every provider has contributed, so each one sees the full list, base filters
    // included.
    JupyterErrorOutputFiltersProvider.EP_NAME.extensionList.forEach { provider ->
      provider.updateFilters(existingFilters, notebookEditorImpl)
    }

    return existingFilters
  }

  override fun updateFoldings(startLine: Int, endLine: Int) {
    super.updateFoldings(startLine, endLine)

    val title = getFoldTitle()
    val type = exceptionType

    if (type == null) {
      Logger.getInstance(JupyterErrorOutputConsoleView::class.java).warn("Jupyter error output console view type is null")
      return
    }

    // Matches, for example, "\n  ValueError:"; taking the last match folds everything above the
    // final line that names the exception.
    val regex = Regex("\\n\\h*${Regex.escape(type)}:")
    val match = regex.findAll(text, 0).lastOrNull()
    if (match != null) {
      val foldingModel = editor!!.foldingModel
      foldingModel.runBatchFoldingOperation {
        val region = foldingModel.addFoldRegion(0, match.range.first, title)
        // A span of 100 lines or fewer starts expanded and 101 starts collapsed; a null region is
        // left untouched.
        region?.isExpanded = endLine - startLine <= 100
      }
    }
  }

  private fun getFoldTitle(): String {
    return JupyterErrorOutputCustomizer.getFoldedTextPlaceholder(notebookEditorImpl.getNotebookOrNull())
  }
}
