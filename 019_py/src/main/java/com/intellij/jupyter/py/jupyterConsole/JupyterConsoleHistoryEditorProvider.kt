/*
 * Builds the file editor for a Jupyter console's history. It opens an ordinary text editor on the
 * file that backs the notebook and flags the editor with the history-editor user-data key. It then
 * wraps the text editor as a console-history JupyterFileEditor.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditorProvider
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project

internal class JupyterConsoleHistoryEditorProvider : JupyterFileEditorProvider() {
  override fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor {
    val editor = TextEditorProvider.getInstance().createEditor(project, file.file) as TextEditor
    // The flag is set before wrapping, so it is already on the inner editor when the
    // JupyterFileEditor is created.
    editor.editor.putUserData(NotebookEditorAppearanceUtils.JUPYTER_HISTORY_EDITOR_KEY, true)
    return JupyterFileEditor.createConsoleHistoryJupyterFileEditor(editor)
  }
}
