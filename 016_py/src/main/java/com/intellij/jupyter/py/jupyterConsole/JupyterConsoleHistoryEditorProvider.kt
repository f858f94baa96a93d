/*
 * Opens a notebook file in the console's history pane as a plain text editor marked as a Jupyter
 * console editor.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditorProvider
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project

internal class JupyterConsoleHistoryEditorProvider: JupyterFileEditorProvider() {
    override fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor {
        // The cast throws ClassCastException if the platform provider returns an editor that is
        // not a TextEditor.
        val textEditor = TextEditorProvider.getInstance().createEditor(project, file.file) as TextEditor
        // The editor is flagged before it is wrapped, so code that checks this key already sees it
        // once the history editor exists.
        textEditor.getEditor().putUserData(NotebookUtil.JUPYTER_CONSOLE_EDITOR_KEY, true)

        return JupyterFileEditor.createConsoleHistoryJupyterFileEditor(textEditor)
    }
}
