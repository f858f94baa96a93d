/*
 * Converts notebook cells into and out of the data-input type. convertCell returns false for
 * non-Jupyter editors and for every pairing it does not handle, leaving the request to other
 * converters. Two cases are handled: any cell turning into DATA_INPUT, and a DATA_INPUT cell
 * turning into CODE. The first replaces the cell with an empty code cell and resets its metadata,
 * and the second regenerates loading code from the stored file path and variable name.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Allows to migrate between [JupyterCellType.DATA_INPUT] and other cell types.
 */
internal class JupyterDataInputCellConverter : NotebookCellConverter {
  /**
   * The target-type branch comes first, so a request from DATA_INPUT to DATA_INPUT goes to
   * convertToDataInputCell rather than to the reverse path.
   */
  override fun convertCell(task: NotebookCellConverterTask): Boolean = when {
    // Ignoring non-Jupyter editors.
    !task.editor.isJupyterInitialized -> false
    task.newType.jupyterCellType == JupyterCellType.DATA_INPUT -> convertToDataInputCell(task)
    with(JupyterCellLinesProvider.Util) { task.interval.jupyterCellType } == JupyterCellType.DATA_INPUT -> when (task.newType.jupyterCellType) {
      JupyterCellType.CODE -> convertInputCellToCodeCell(task)
      else -> false
    }
    else -> false
  }

  private fun convertToDataInputCell(task: NotebookCellConverterTask): Boolean {
    // A null from makeCell returns false before the document is changed.
    val cellCode = task.editHelper
      .makeCell("", NotebookCellLines.CellType.CODE, "data_input") ?: return false
    // single() throws unless the replacement yields exactly one interval.
    val interval = NotebookCellConverter.replaceCellWithUndoSupport(
      editor = task.editor,
      cellText = cellCode,
      interval = task.interval,
      notebookCellLines = task.cellLines,
    ).single()

    // The metadata is set after the replacement, on the cell at the new interval's ordinal. If no
    // notebook model is found, the text is still replaced and true is returned without metadata.
    getJupyterCell(interval, task)?.let { cell ->
      cell.dataInputMetadata = JupyterDataInputCellMetadata.default
    }

    return true
  }

  private fun convertInputCellToCodeCell(task: NotebookCellConverterTask): Boolean {
    val interval = task.interval
    val editor = task.editor
    val project = editor.project ?: return false
    val notebookFile = editor.notebookFileOrNull ?: return false
    // The interval's ordinal doubles as the notebook model index, so editor cells and model cells
    // must stay in the same order.
    val notebookCell = notebookFile.notebook.getCell(interval.ordinal)
    val metadata = notebookCell.dataInputMetadata ?: return false
    // This returns false when no path is stored, or when a relative path cannot be resolved
    // against the notebook's folder.
    val filePath = metadata.getFilePath(notebookFile.file.toNioPath()) ?: return false
    val pathWithVariableName = JupyterDataInputPathWithVariableName(filePath, metadata.variableName)
    val generatedCode =
      JupyterDataInputUtil.generateCell(notebookFile, project, pathWithVariableName, DataInputCodeGenerationContext.FOR_CONVERSION)
    val cell = task.editHelper.makeCell(generatedCode, NotebookCellLines.CellType.CODE) ?: return false

    NotebookCellConverter.replaceCellWithUndoSupport(
      editor = editor,
      cellText = cell,
      interval = interval,
      notebookCellLines = NotebookCellLines.get(editor),
    )

    return true
  }

  private fun getJupyterCell(interval: NotebookCellLines.Interval, task: NotebookCellConverterTask): JupyterCell? {
    return task.editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)
  }
}
