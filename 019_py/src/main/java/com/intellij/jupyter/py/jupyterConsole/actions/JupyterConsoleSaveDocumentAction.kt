/*
 * Saves the notebook behind a Jupyter console to a file the user chooses. The notebook JSON is
 * read from the console's history viewer, a save dialog asks for a location, and the bytes are
 * written there. Write failures are logged, not shown to the user.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Files
import java.nio.file.Paths

private val LOG = logger<JupyterConsoleSaveDocumentAction>()

internal class JupyterConsoleSaveDocumentAction(private val consoleView: JupyterConsoleView) :
  AnAction(JupyterBundle.message("action.save.notebook.JupyterConsole.text"),
           JupyterBundle.message("action.save.notebook.JupyterConsole.description"),
           AllIcons.Actions.MenuSaveall) {
  override fun actionPerformed(e: AnActionEvent) {
    // The descriptor limits the dialog to the ipynb extension.
    val descriptor = FileSaverDescriptor(
      JupyterBundle.message("action.save.notebook.JupyterConsole.text"),
      "",
      "ipynb"
    )
    // The JSON is captured before the dialog opens, so the saved content is the notebook as it was
    // when the action started.
    val file = (consoleView.historyViewer as EditorImpl).getNotebookFile().notebook.json.toString().toByteArray()

    val project = e.project ?:return

    val dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, e.project)
    // The dialog starts in the project's data path root with Notebook.ipynb as the proposed name;
    // cancelling returns null and ends the action.
    val fileWrapper = dialog.save(ProjectUtil.getProjectDataPathRoot(project), "Notebook.ipynb") ?: return

    val filePath = fileWrapper.file

    try {
      // With default options, Files.write creates the file or truncates an existing one and
      // replaces its content.
      Files.write(Paths.get(filePath.path), file)
    }
    catch (e: Exception) {
      // The error is only logged, so the action finishes normally and the user sees no message
      // from it.
      LOG.error("Failed to save Notebook file \"${filePath.absolutePath}\"", e)
    }
  }
}
