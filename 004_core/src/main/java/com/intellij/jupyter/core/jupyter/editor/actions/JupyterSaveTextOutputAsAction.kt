/*
 * Saves the whole text of the output editor under the context to a file. The default name is
 * "output.txt" and the title comes from the bundle. update only checks that the context belongs to
 * a Jupyter notebook file. actionPerformed does the real checks and returns without saving when
 * the context component or its document is missing.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterSaveTextOutputAsAction : DumbAwareAction() {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    val presentation = e.presentation
    val fileType = e.dataContext.getNotebookFile()?.file?.fileType

    // Visibility does not depend on which output is selected, only on the notebook's file type.
    presentation.isEnabledAndVisible = fileType == JupyterFileType
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Only an editor component counts here; any other context component makes the action do
    // nothing.
    val editor = e.dataContext.getContextComponent() as? EditorComponentImpl ?: return

    val fileName = "output.txt"

    // The entire document of that editor is saved, not a selection.
    val text: String = editor.editor?.document?.text ?: return

    // encodeToByteArray encodes the text as UTF-8.
    val data = text.encodeToByteArray()
    val saveFile = FileSaveUtils.createSaveFile(
      e.project,
      fileName,
      JupyterBundle.message("notebook.save.output.title"),
    )
    FileSaveUtils.saveToFile(saveFile, data)
  }
}
