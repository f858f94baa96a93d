/*
 * Shared base handler for notebook editor actions: a caret is enabled only when the data context
 * yields a notebook editor, and never for a file that is a Jupyter console view. Subclasses supply
 * only doExecute.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

open class NotebookActionHandler : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        val notebookFile: BackedNotebookVirtualFile? = dataContext?.getNotebookFile()
        // A null data context or a missing notebook file skips this console check and falls
        // through to the editor test below.
        if (notebookFile?.file?.let(JupyterConsoleUtil::isJupyterConsoleView) == true) return false

        return dataContext != null && NotebookDataContext.getNotebookEditor(dataContext) != null
    }
}
