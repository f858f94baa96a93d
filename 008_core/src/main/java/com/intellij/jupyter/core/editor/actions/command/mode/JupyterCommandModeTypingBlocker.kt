/*
 * Stops keystrokes from editing a Jupyter notebook in command mode by answering the platform's
 * typed-handler hooks from one shared check. That check is true only when the editor is a Jupyter
 * editor whose current notebook mode is COMMAND. In that case the typed-character and auto-popup
 * hooks return STOP and immediate painting is turned off.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Handles typing events for Jupyter notebooks and blocks typing in command mode.
 */
class JupyterCommandModeTypingBlocker: TypedHandlerDelegate() {

  override fun beforeCharTyped(c: Char, project: Project, editor: Editor, file: PsiFile, fileType: FileType): Result {
    // Other file types get the default delegate result. The auto-popup hook below checks only the
    // editor, without this file-type test.
    if (fileType != JupyterFileType) {
      return super.beforeCharTyped(c, project, editor, file, fileType)
    }

    return when (disableTyping(editor)) {
      true -> Result.STOP
      false -> Result.CONTINUE
    }
  }

  /**
   * Disables immediate painting of typed characters while the editor is in command mode.
   */
  override fun isImmediatePaintingEnabled(editor: Editor, c: Char, context: DataContext): Boolean {
    return !disableTyping(editor)
  }

  override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result {
    return when (disableTyping(editor)) {
      true -> Result.STOP
      false -> Result.CONTINUE
    }
  }

  private fun disableTyping(editor: Editor): Boolean {
    return editor.isJupyter && getCurrentMode(editor) == NotebookEditorMode.COMMAND
  }
}
