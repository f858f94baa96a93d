/*
 * Inserts a data-input cell bound to one file and presents that file as a menu entry. After the
 * base class inserts the cell, `onCellInserted` finds the new cell by the interval's ordinal. It
 * then records the file's path together with the notebook's own path through
 * `setFileInfoUndoable`. The updater adds a customizer on top of the base one. That customizer
 * shows the file name, the icon and the containing folder as secondary text, and enables the entry
 * only for supported extensions.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getHasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

internal class NotebookInsertDataInputCellAndSetFileAction(private val file: VirtualFile) : NotebookInsertDataInputCellAction() {
  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)

    // If the notebook model, project or backing file is missing, this method returns early; the
    // cell already inserted by super stays in place without file info.
    val cell = editor.getNotebookFileOrNull()?.notebookOrNull?.getCell(interval.ordinal) ?: return
    val project = editor.project ?: return
    val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath() ?: return
    setFileInfoUndoable(cell = cell,
                        filePath = file.toNioPath(),
                        project = project,
                        notebook = notebookPath,
                        document = editor.document)
  }

  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
    addVisualCustomizer { action, event ->
      event.presentation.setText(file.name, false)
      event.presentation.icon = JupyterCoreIcons.ImportDataCell
      // The folder hint is added only for editors that support cell selection and have a project;
      // otherwise no secondary text is set.
      val editor = NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf { it.getHasCellSelectionModelSupport() }
      val project = editor?.project
      if (editor != null && project != null) {
        val path = JupyterPathUtils.getFileUserPresentableString(file.toNioPath(), project)
        // For a presentable path with no parent, such as a bare file name, the folder label falls
        // back to an empty string.
        val folder = Path.of(path).parent?.toString() ?: ""
        event.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, folder)
      }
      // Availability depends only on the file extension; the text and icon are still set when the
      // entry is disabled.
      event.presentation.isEnabled = JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS.contains(file.extension)
    }
  }
}
