/*
 * Inserts a code cell (passing "data_input" to the base insert action) and turns it into a data
 * input cell by assigning default data input metadata. The action is enabled and visible only
 * while data input cells are enabled for the event's editor.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookInsertDataInputCellAction : NotebookInsertCellAction(NotebookCellLines.CellType.CODE, "data_input") {
  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater()
      .derive {
        addEnabledAndVisibleProvider { _, event -> JupyterDataInputSettings.inputCellsEnabled(event.editor) }
      }
  }

  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    // The cell is found by the inserted interval's ordinal; if the notebook file, notebook or cell
    // is absent, no metadata is set.
    editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)?.also { cell ->
      cell.dataInputMetadata = JupyterDataInputCellMetadata.default
    }
  }
}
