/*
 * Saves the SVG text of the selected notebook output to a file obtained from FileSaveUtils. Both
 * update and actionPerformed resolve the notebook file and the SVG text through
 * JupyterSvgOutputUtils. The action is therefore shown only when that lookup succeeds.
 * actionPerformed repeats the lookup and quietly returns if it now fails.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import java.nio.charset.StandardCharsets

internal class JupyterSaveSvgOutputAsAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    super.update(event)
    val file = event.dataContext.getNotebookFile()
    // This runs the full output lookup on each update, which the BGT update thread above allows.
    event.presentation.isEnabledAndVisible =
      file != null && JupyterSvgOutputUtils.getSelectedSvgAsText(event, file) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val file = e.dataContext.getNotebookFile() ?: return
    val svg = JupyterSvgOutputUtils.getSelectedSvgAsText(e, file) ?: return
    val saveFile = FileSaveUtils.createSaveFile(
      e.project,
      JupyterBundle.message("notebook.save.svg.output.default.name"),
      JupyterBundle.message("notebook.save.svg.output.title"),
      JupyterBundle.message("notebook.save.svg.output.extension")
    )
    // The SVG markup is written as UTF-8 bytes.
    FileSaveUtils.saveToFile(saveFile, svg.toByteArray(StandardCharsets.UTF_8))
  }
}
