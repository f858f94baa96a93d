/*
 * Swallows the backspace key while a Jupyter editor's content component is the context component
 * and the mode is not EDIT. Otherwise it delegates to the original handler. It never runs a
 * notebook action of its own.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Handles «backspace» key if CommandMode is on.
 */
internal class JupyterEditorBackSpaceKeyHandler(private val originalHandler: EditorActionHandler?) : EditorActionHandler(), ActionRemoteBehaviorSpecification.Frontend {
  /**
   * Both conditions must hold. With a null original handler, the key is never enabled, even in
   * edit mode.
   */
  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean = backspaceShouldWork(editor, dataContext)
                                                                                                    && originalHandler?.isEnabled(editor,
                                                                                                                                  caret,
                                                                                                                                  dataContext) == true

  /**
   * In a notebook editor in COMMAND mode this is false. In any editor that is not a notebook
   * editor, it is always true.
   */
  private fun backspaceShouldWork(editor: Editor, dataContext: DataContext) =
    !isNotebookEditor(dataContext) || getCurrentMode(editor) == NotebookEditorMode.EDIT

  /**
   * Focus on a component other than the editor's content, for example a cell output, does not
   * count. Backspace behaves normally there.
   */
  private fun isNotebookEditor(dataContext: DataContext): Boolean {
    // With no Jupyter editor in the context, the editor is treated as not a notebook editor.
    val notebookEditor = dataContext.getJupyterEditor() ?: return false
    return dataContext.getContextComponent() == notebookEditor.contentComponent
  }

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    // The check is repeated because execute can be reached without isEnabled. When it fails, the
    // keypress does nothing.
    if (backspaceShouldWork(editor, dataContext)) originalHandler?.execute(editor, caret, dataContext)
  }


}
