/*
 * An editor action that sends code from a notebook to the Jupyter console: either the current
 * selection or, when nothing is selected, the whole line under the primary caret. The action runs
 * at once for a managed server, and a configured server goes through the base class's server check
 * first. The console view is obtained or created per notebook file, and afterwards the caret moves
 * to the end of its line. The update method shows the action only when every caret's selection, or
 * every caret's line, falls in one and the same code cell, and it switches the label between the
 * two cases.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterBaseConsoleAction
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCells
import com.intellij.notebooks.visualization.getSelectionLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import kotlin.ranges.IntRange

internal class JupyterExecuteSelectedTextInConsoleAction : JupyterBaseConsoleAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    // When there is no selection this is the primary caret's line, which is never null, so only a
    // missing project, editor or notebook file stops the action here.
    val selectedText = getSelectedTextOrLine(editor) ?: return
    val notebookVirtualFile = e.editor?.notebookFile ?: return

    val serverConfig = getCurrentServerConfig(e)
    JupyterFeaturesCollector.onRunSelectionInConsole(selectedText.lines().size.toLong())

    when (serverConfig) {
      is JupyterManagedServerConfig -> executeCodeInConsole(project, editor, notebookVirtualFile, selectedText)
      is JupyterConfiguredServerConfig -> executeWithServerCheck(serverConfig, project) {
        executeCodeInConsole(project, editor, notebookVirtualFile, selectedText)
      }
      // A missing server config throws instead of silently doing nothing.
      null -> error("No Jupyter server config found")
    }
  }

  private fun executeCodeInConsole(project: Project, editor: Editor, notebookVirtualFile: BackedNotebookVirtualFile, selectedText: String) {
    val consoleView = getOrCreateConsoleView(project, notebookVirtualFile)
    consoleView.executeCode(selectedText, editor)
    val currentLine = EditorUtil.calcCaretLineTextRange(editor)
    // On an empty caret line the caret and scroll position stay put.
    if (!currentLine.isEmpty) {
      editor.caretModel.moveToOffset(currentLine.endOffset)
      editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
    }
    JupyterFeaturesCollector.onRunSelectionInConsole(selectedText.lines().size.toLong())
  }

  override fun update(e: AnActionEvent) {
    val editor = e.editor
    val presentation = e.presentation

    // The selection case is checked before the caret case, so the "selected text" label wins
    // whenever the selection lies in one code cell.
    val consoleApplicable = canCreateConsole(e)
    val isSelectedSingleCodeCell = editor?.let { selectionInSingleCodeCell(it) } ?: false
    val isCursorSingleCodeCell = editor?.let { cursorInSingleCodeCell(it) } ?: false

    when {
      isSelectedSingleCodeCell -> {
        presentation.text = JupyterBundle.message("action.JupyterExecuteSelectedTextInConsoleAction.text")
        presentation.setEnabledAndVisible(consoleApplicable)
      }
      isCursorSingleCodeCell -> {
        presentation.text = JupyterBundle.message("action.JupyterExecuteLineInConsoleAction.text")
        presentation.setEnabledAndVisible(consoleApplicable)
      }
      else -> {
        // Markdown cells, or carets spread over several cells, hide the action entirely.
        presentation.setEnabledAndVisible(false)
      }
    }
  }

  private fun getSelectedTextOrLine(editor: Editor): String? {
    val selectionModel = editor.selectionModel
    val selectedText = selectionModel.selectedText
    if (selectedText != null) {
      return selectedText
    }

    val document = editor.document
    // Only the primary caret is used here, whereas the visibility checks in update look at all
    // carets.
    val lineNum = editor.caretModel.primaryCaret.logicalPosition.line
    val lineStart = document.getLineStartOffset(lineNum)
    // The end offset excludes the line break, so for a line "x = 1" the sent text is exactly those
    // five characters.
    val lineEnd = document.getLineEndOffset(lineNum)
    return document.getText(TextRange(lineStart, lineEnd))
  }

  private fun selectionInSingleCodeCell(editor: Editor): Boolean {
    // Without a selection, update falls through to the caret-line check.
    if (editor.selectionModel.selectedText == null) {
      return false
    }
    val selectedCells = getDistinctCells(editor) { caret ->
      getSelectionLines(editor.document, caret)
    }
    return selectedCells.size == 1 && selectedCells.first().type == NotebookCellLines.CellType.CODE
  }

  private fun cursorInSingleCodeCell(editor: Editor): Boolean {
    val selectedCells = getDistinctCells(editor) { caret ->
      val line = editor.document.getLineNumber(caret.offset)
      line..line
    }
    return selectedCells.size == 1 && selectedCells.first().type == NotebookCellLines.CellType.CODE
  }

  private fun getDistinctCells(editor: Editor, lineProvider: (Caret) -> IntRange): List<NotebookCellLines.Interval> {
    val notebookCellLines = NotebookCellLines.get(editor)
    val allCarets = editor.caretModel.allCarets
    return allCarets
      .flatMap { caret -> notebookCellLines.getCells(lineProvider(caret)).toList() }
      .distinct()
  }
}
