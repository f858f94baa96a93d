/*
 * Shows an error output's lines as stderr and folds the traceback above the final exception line.
 * setContent stores the exception type and value. loadFilterList uses both to ask extensions for
 * matching filters, and updateFoldings searches the text for the type to place the fold.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.execution.process.ProcessOutputType
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.util.setContent
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

class JupyterErrorOutputConsoleView(editor: EditorImpl, parentComponent: ErrorTextOutputComponent)
  : JupyterOutputConsoleView<JupyterErrorOutputDataKey>(editor, parentComponent) {

  private var exceptionType: String? = null
  private var exceptionValue: String? = null

  override fun setContent(outputDataKey: JupyterErrorOutputDataKey) {
    // Compared before the fields are overwritten, so filters are reinstalled only when the type or
    // value changed.
    val isTheSameError = exceptionType == outputDataKey.exceptionType && exceptionValue == outputDataKey.exceptionValue
    exceptionType = outputDataKey.exceptionType
    exceptionValue = outputDataKey.exceptionValue

    val contentStrings = ErrorOutputContentProvider.getContent(outputDataKey)
    this.setContent(contentStrings, ProcessOutputType.STDERR)

    if (!isTheSameError) {
      installFilters()
    }
  }

  private var errorFilters: List<Filter> = listOf()

  override suspend fun loadFilterList(): List<Filter> {
    // Disposable filters from the previous load are released before being replaced.
    errorFilters.filterIsInstance<Disposable>().forEach(Disposer::dispose)
    errorFilters = listOf()

    val type = exceptionType
    val value = exceptionValue
    val superFilters = super.loadFilterList()
    // Extension filters need both type and value; if either is null, only the base filters remain.
    errorFilters = if (type != null && value != null) {
      JupyterErrorOutputFiltersProvider.EP_NAME.extensionList.flatMap { it.getFilters(notebookEditorImpl, type, value) }
    }
    else {
      emptyList()
    }
    val filters = superFilters + errorFilters
    // Each extension is shown the combined list, with base filters first.
    JupyterErrorOutputFiltersProvider.EP_NAME.extensionList.forEach { it.updateFilters(filters, notebookEditorImpl) }
    return filters
  }

  override fun updateFoldings(startLine: Int, endLine: Int) {
    super.updateFoldings(startLine, endLine)

    val title = foldTitle

    val type = exceptionType
    if (type == null) {
      Logger.getInstance(JupyterErrorOutputConsoleView::class.java).warn("Jupyter error output console view type is null")
      return
    }
    // Fold everything before the last line that starts with the exception type
    val matches = "\\n\\h*${Regex.escape(type)}:".toRegex().findAll(text).toList()
    matches.lastOrNull()?.apply {
      val foldingModel = editor!!.foldingModel
      foldingModel.runBatchFoldingOperation {
        foldingModel.addFoldRegion(0, range.first, title)?.also {
          // Regions spanning more than 100 lines start collapsed.
          it.isExpanded = (endLine - startLine) <= 100
        }
      }
    }
  }

  private val foldTitle: String get() = JupyterErrorOutputCustomizer.getFoldedTextPlaceholder(notebookEditorImpl.notebookOrNull)
}
