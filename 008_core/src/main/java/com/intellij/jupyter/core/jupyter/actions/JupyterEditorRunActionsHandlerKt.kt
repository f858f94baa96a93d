/*
 * Resolves a Jupyter editor, project and notebook file from a data context, then passes interval
 * pointers for the chosen cells to JupyterRunner. doRunCell runs the selected or hovered cells.
 * The other three functions run the whole notebook, or the part before or from the selected cell,
 * taking project, file and selected ordinal from getJupyterExecutionData. That helper declines
 * when a cell is selected and the debugger warning is shown.
 */
@file:JvmName("JupyterEditorRunActionsHandlerKt")

package com.intellij.jupyter.core.jupyter.actions

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorKind
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Returns the pointers that were run, or null when there is no usable editor, project, notebook
 * file or cell; diff editors are excluded.
 */
internal fun doRunCell(dataContext: DataContext, mode: CellRunMode = CellRunMode.RUN): List<NotebookIntervalPointer>? {
  val jupyterEditor = dataContext.getJupyterEditor() ?: return null
  if (jupyterEditor.editorKind == EditorKind.DIFF) return null
  val project = jupyterEditor.project ?: return null
  val jupyterVirtualFile = dataContext.getJupyterNotebookFile() ?: return null

  // The hovered cell is used only when there is no selection at all (null); an empty selection
  // list skips the fallback and returns null below.
  val intervals = JupyterHelper.getSelectedIntervals(jupyterEditor)
                  ?: listOfNotNull(JupyterHelper.getHoveredInterval(jupyterEditor))
  if (intervals.isEmpty()) return null

  val intervalPointers = intervals.map { NotebookIntervalPointerFactory.get(jupyterEditor).create(it) }
  JupyterRunner.runCells(project, intervalPointers, jupyterEditor, jupyterVirtualFile, mode)

  val notebook = jupyterVirtualFile.notebookOrNull
  // Records a feature use when any run cell is Markdown; a pointer whose interval no longer
  // resolves counts as not Markdown.
  if (intervalPointers.any { notebook?.getCellOrNull((it.get() ?: return@any false).ordinal)?.cellType == JupyterCellType.MARKDOWN })
    FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.preview.markdown.cell")
  return intervalPointers
}

fun doRunAll(dataContext: DataContext) {
  val jupyterEditor = dataContext.getJupyterEditor() ?: return
  // The selected ordinal is ignored here, but this call still returns null, and so stops the run,
  // when a cell is selected and the debugger warning is shown.
  val (project, _, jupyterVirtualFile) = dataContext.getJupyterExecutionData() ?: return

  JupyterRunner.runCells(
    project,
    getAllIntervalPointers(jupyterEditor),
    jupyterEditor,
    jupyterVirtualFile,
  )
}

internal fun doRunAllAbove(dataContext: DataContext) {
  val jupyterEditor = dataContext.getJupyterEditor() ?: return
  val (project, selectedCellNumber, jupyterVirtualFile) = dataContext.getJupyterExecutionData()
                                                          ?: return
  // With no selected cell nothing runs. Example: selected ordinal 3 takes pointers 0 through 2, so
  // the selected cell itself is excluded.
  val executedCellNumber = selectedCellNumber ?: return

  JupyterRunner.runCells(
    project,
    getAllIntervalPointers(jupyterEditor).take(executedCellNumber),
    jupyterEditor,
    jupyterVirtualFile,
  )
}

internal fun doRunAllBelow(dataContext: DataContext) {
  val jupyterEditor = dataContext.getJupyterEditor() ?: return
  val (project, executedCellNumber, jupyterVirtualFile) = dataContext.getJupyterExecutionData()
                                                          ?: return

  JupyterRunner.runCells(
    project = project,
    cellsPointers = getAllIntervalPointers(jupyterEditor).drop(executedCellNumber ?: 0),
    editor = jupyterEditor,
    notebookVirtualFile = jupyterVirtualFile,
  )
}

fun DataContext.getJupyterExecutionData(): JupyterExecutionData? {
  val jupyterVirtualFile = getJupyterNotebookFile() ?: return null
  val executedCellNumber = NotebookDataContext.getSelectedCellInterval(this)?.ordinal
  val editor = getEditor() ?: return null
  val project = editor.project ?: return null

  if (executedCellNumber != null && JupyterDebugger.showWarningIfUnderDebugger(project, jupyterVirtualFile))
    return null

  return JupyterExecutionData(project, executedCellNumber, jupyterVirtualFile)
}
