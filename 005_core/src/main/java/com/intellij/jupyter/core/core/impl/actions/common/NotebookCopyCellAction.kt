/*
 * Copies the selected notebook cells to the clipboard. It snapshots their contents with
 * NotebookCellsContents and pushes them, leaving the document unchanged, so no write command or
 * undo entry is needed.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookCopyCellAction : NotebookCellLinesWithSelectionActionBase(), ActionRemoteBehaviorSpecification.Frontend {

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // Every selected interval goes into this one contents object and one clipboard push.
    val notebookCellsContents = NotebookCellsContents(editor, cellSelection.selectedCells)
    notebookCellsContents.pushToClipboard()
  }
}
