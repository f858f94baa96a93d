/*
 * Saves the Jupyter console's history as an .ipynb file that the user picks in a save dialog.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.getProjectDataPathRoot
import java.nio.file.Files
import java.nio.file.Paths

class JupyterConsoleSaveDocumentAction(
  private val consoleView: JupyterConsoleView
) : DumbAwareAction(JupyterBundle.message("action.save.notebook.JupyterConsole.text"), null,
                    AllIcons.Actions.MenuSaveall) {
  override fun actionPerformed(e: AnActionEvent) {
    val fileChooserDescriptor = FileSaverDescriptor(JupyterBundle.message("action.save.notebook.JupyterConsole.text"), "",
                                                    "ipynb")
    // The notebook JSON behind the history viewer is turned into UTF-8 bytes before the dialog
    // opens, so the file holds the history as it was when the action fired.
    val text =
      (consoleView.historyViewer as EditorImpl).notebookFile.notebook.json.toString().toByteArray(Charsets.UTF_8)

    val project = e.project ?: return
    val dialog = FileChooserFactory.getInstance().createSaveFileDialog(fileChooserDescriptor, e.project)
    // The dialog starts in the project's data path root with the name Notebook.ipynb. Cancelling
    // returns null, and then nothing is written.
    val saveFile = dialog.save(getProjectDataPathRoot(project), "Notebook.ipynb") ?: return

    val file = saveFile.file
    try {
      // Files.write creates the file, or truncates an existing one before writing to it.
      Files.write(Paths.get(file.path), text)
    }
    catch (e: Exception) {
      // A failed write is logged with the absolute path and is not rethrown.
      Logger.getInstance(JupyterConsoleSaveDocumentAction::class.java).error("Failed to save Notebook file \"${file.absolutePath}\"", e)
    }
  }
}
