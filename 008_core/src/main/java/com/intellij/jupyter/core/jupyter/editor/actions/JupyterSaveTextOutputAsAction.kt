/*
 * Action that saves a text output's contents to a file. It is shown for Jupyter notebooks, and it
 * takes the whole document text of the editor component in context and writes it through
 * writeOutput.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.editor.impl.EditorComponentImpl

class JupyterSaveTextOutputAsAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    val presentation = e.presentation
    // Enabled and visible only when the notebook file resolves and has the Jupyter file type.
    presentation.setEnabledAndVisible(e.getNotebookFile()?.file?.fileType == JupyterFileType.INSTANCE)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Nothing happens unless the context component is an editor component with an editor and
    // document.
    val editorComponentImpl = e.getContextComponent() as? EditorComponentImpl ?: return
    val text = editorComponentImpl.editor?.document?.text ?: return
    // The text is encoded as UTF-8.
    val bs = text.encodeToByteArray()
    // The suggested file name is always "output.txt".
    writeOutput(e, bs, "output.txt")
  }
}
