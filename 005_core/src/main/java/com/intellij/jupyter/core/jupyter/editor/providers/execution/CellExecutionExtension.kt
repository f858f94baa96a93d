/*
 * When a notebook cell is created, asks the editor's execution detector, if one is installed, to
 * compute that cell's execution status.
 */
package com.intellij.jupyter.core.jupyter.editor.providers.execution

import com.intellij.notebooks.visualization.EditorNotebookExtension
import com.intellij.notebooks.visualization.ui.EditorCell

class CellExecutionExtension : EditorNotebookExtension {
    override fun onCellCreated(cell: EditorCell) {
        val detector = NotebookEditorCellExecutionDetector.getFor(cell.editor)
        detector?.recalculateStatus(cell)
    }
}
