/*
 * A console view for error output that installs console filters from extensions and folds the
 * traceback body above the final exception line. exceptionType and exceptionValue must be assigned
 * before initializeMessageFilters, and updateFoldings reads exceptionType too.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.text.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class JupyterErrorOutputConsoleView(
  project: Project,
  private val notebookLanguage: Language?,
) : JupyterOutputConsoleView(project) {

  lateinit var exceptionType: String
  lateinit var exceptionValue: String

  fun initializeMessageFilters(editor: EditorImpl) {
    // Cleared first so repeated calls replace filters instead of stacking them; disposable filters
    // are tied to this view's lifetime.
    clearMessageFilters()
    val filters = JupyterErrorOutputFiltersProvider.EP_NAME.extensionList
      .flatMap { it.getFilters(editor, exceptionType, exceptionValue) }
    filters.forEach {
      if (it is Disposable) Disposer.register(this@JupyterErrorOutputConsoleView, it)
      addMessageFilter(it)
    }
  }

  override fun updateFoldings(startLine: Int, endLine: Int) {
    super.updateFoldings(startLine, endLine)

    val foldedText = getFoldTitle()
    // Matches a newline, optional horizontal spaces, then the literal exception type and a colon;
    // the last match ends the fold, so the final message line stays visible.
    val tracebackHeaderRegex = Regex("\\n\\h*" + Regex.escape(exceptionType) + ":")
    val match = tracebackHeaderRegex.findAll(text).lastOrNull() ?: return
    val editor = this.editor!!

    with(editor.foldingModel) {
      runBatchFoldingOperation {
        addFoldRegion(0, match.range.first, foldedText)?.apply { isExpanded = endLine - startLine <= 100 }
      }
    }
  }

  private fun getFoldTitle(): String = when (notebookLanguage?.id) {
    "kotlin" -> JupyterBundle.message("notebook.error.output.traceback.kotlin.ellipsis")
    else -> JupyterBundle.message("notebook.error.output.traceback.python.ellipsis")
  }

  companion object {

    fun create(editor: Editor): JupyterErrorOutputConsoleView {
      return JupyterErrorOutputConsoleView(editor.project!!, editor.getNotebookFileOrNull()?.getNotebookOrNull()?.language)
    }
  }
}
