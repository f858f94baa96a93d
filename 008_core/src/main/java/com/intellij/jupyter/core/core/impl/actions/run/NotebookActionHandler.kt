/*
 * Supplies the shared enablement check for the notebook run handlers: a caret is enabled only when
 * the data context carries a notebook editor and the notebook file, if one is found, is not open
 * in viewer mode.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal open class NotebookActionHandler : EditorActionHandler() {
  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
    // A missing notebook file does not disable the action by itself; then only the notebook editor
    // check below decides, and a null context fails it.
    val notebookFile = dataContext?.getNotebookFile()?.file
    // Run actions are unavailable for notebooks opened in viewer mode
    return (notebookFile == null || !JupyterConsoleUtil.isNotebookViewerMode(notebookFile)) && dataContext?.notebookEditor != null
  }
}
