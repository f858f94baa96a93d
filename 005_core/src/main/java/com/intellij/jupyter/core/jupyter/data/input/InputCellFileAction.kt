/*
 * Offers one file as the data source of a Jupyter data-input cell, and choosing it writes the
 * file's path into the cell as an undoable change tied to the editor's document. The menu text is
 * the file name, while update shows the file's parent folder as secondary text and enables the
 * item only for the extensions listed in JupyterAttachNewFileAction.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * The file name passes through escapeMnemonics so that an underscore in it is shown literally
 * instead of being read as a mnemonic marker.
 */
internal class InputCellFileAction(
  private val file: VirtualFile,

  private val editor: Editor,
  val cell: JupyterCell,
) : DumbAwareAction(StringUtil.escapeMnemonics(file.name), null, JupyterCoreIcons.ImportDataCell) {
  /**
   * Computed on first access and then cached; it is null when the editor has no project or the
   * file has no parent. The notebook path may be null when the document maps to no file, and it is
   * passed on as is.
   */
  val parentFilePath: String? by lazy {
    val project = editor.project ?: return@lazy null
    val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
    val parentPath = file.toNioPath().parent ?: return@lazy null
    JupyterPathUtils.getFilePresentableString(parentPath, project, notebookPath)
  }

  val presentableFilePath: String? by lazy {
    val project = editor.project ?: return@lazy null
    val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
    val file = file.toNioPath()
    JupyterPathUtils.getFilePresentableString(file, project, notebookPath)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
    val file = file.toNioPath()
    cell.setFileInfoUndoable(file, project, notebookPath, editor.document)
  }

  override fun update(e: AnActionEvent) {
    // Falls back to an empty string when the parent path cannot be computed.
    e.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, parentFilePath ?: "")
    // The match is exact and case-sensitive: "data.csv" is enabled, "data.CSV" is not, and a file
    // with no extension gives null, which is never in the array.
    e.presentation.isEnabled = file.getExtension() in JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS
  }

  /**
   * The lazy path lookups triggered by update run on this background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
