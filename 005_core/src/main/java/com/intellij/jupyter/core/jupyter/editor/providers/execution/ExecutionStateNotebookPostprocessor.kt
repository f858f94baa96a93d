/*
 * Attaches a CellExecutionExtension to each processed notebook, under its own class, so cells
 * created later get their execution status computed.
 */
package com.intellij.jupyter.core.jupyter.editor.providers.execution

import com.intellij.notebooks.visualization.EditorNotebookPostprocessor
import com.intellij.notebooks.visualization.ui.EditorNotebook

class ExecutionStateNotebookPostprocessor : EditorNotebookPostprocessor {
    override fun postprocess(editorNotebook: EditorNotebook) {
        editorNotebook.addExtension(CellExecutionExtension::class, CellExecutionExtension())
    }
}
