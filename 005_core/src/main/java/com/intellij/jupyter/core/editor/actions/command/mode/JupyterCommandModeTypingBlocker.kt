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
 * Blocks typing, immediate painting and the completion auto popup while a Jupyter editor is in
 * command mode, so keystrokes there act only as commands.
 */
@Suppress("unused")
class JupyterCommandModeTypingBlocker : TypedHandlerDelegate() {
  override fun beforeCharTyped(c: Char, project: Project, editor: Editor, file: PsiFile, fileType: FileType): Result {
    // Files of other types fall through to the default result, so this delegate never blocks them.
    if (fileType !is JupyterFileType) return super.beforeCharTyped(c, project, editor, file, fileType)

    // Typed characters are swallowed while the notebook editor is in command mode.
    return if (disableTyping(editor)) Result.STOP else Result.CONTINUE
  }

  override fun isImmediatePaintingEnabled(editor: Editor, c: Char, context: DataContext): Boolean {
    // Typed characters are not painted immediately while the notebook editor is in command mode.
    return !disableTyping(editor)
  }

  override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result {
    // Prevents the auto popup from opening on typing while the notebook editor is in command mode.
    return if (disableTyping(editor)) Result.STOP else Result.CONTINUE
  }

  /**
   * Both conditions are needed: the mode is read only for editors that are Jupyter notebooks, and
   * any other editor always types normally.
   */
  private fun disableTyping(editor: Editor): Boolean {
    return editor.isJupyter && editor.getCurrentMode() == NotebookEditorMode.COMMAND
  }
}
