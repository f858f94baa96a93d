/*
 * Lets the user pick a new data file for a data-input cell through a single-file chooser and
 * stores its path in the cell. The companion holds the extension list, which InputCellFileAction
 * also reads to enable its items, and the attach routine shared by callers that hold a project,
 * editor and cell.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

class JupyterAttachNewFileAction(
  private val editor: Editor,
  private val cell: JupyterCell,
) : DumbAwareAction(JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file"), null, AllIcons.Actions.Upload) {
  companion object {
    /**
     * The extensions have no leading dot because they are compared with VirtualFile extensions.
     * Adding one here widens both the chooser filter and the set of enabled InputCellFileAction
     * items.
     */
    internal val SUPPORTED_EXTENSIONS = arrayOf(
      "csv", "tsv", "xls", "xlsx", "xlsm"
    )

    internal val tableDataFileChooserDescriptor = FileChooserDescriptorFactory.singleFile()
      .withExtensionFilter(JupyterBundle.message("jupyter.data.input.data.files"), *SUPPORTED_EXTENSIONS)

    internal fun attachNewFile(project: Project, editor: Editor, cell: JupyterCell) {
      // A cancelled chooser returns null, and the method leaves the cell untouched.
      val file = FileChooser.chooseFile(tableDataFileChooserDescriptor, project, null) ?: return
      val targetFilePath = file.toNioPath() ?: return
      // This is null when the document maps to no file; it is still passed to the cell, which
      // decides how to present the path.
      val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
      cell.setFileInfoUndoable(targetFilePath, project, notebookPath, editor.document)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    attachNewFile(project, editor, cell)
  }
}
