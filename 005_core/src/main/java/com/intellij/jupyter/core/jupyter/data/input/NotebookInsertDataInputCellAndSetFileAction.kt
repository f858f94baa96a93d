/*
 * Inserts a data input cell bound to one given file and presents that file as the action's menu
 * entry. After the base action assigns default metadata, the file's path is stored on the cell as
 * an undoable change, resolved against the project and the notebook's own path. The entry shows
 * the file name, its presentable parent directory as secondary text, and is enabled only for
 * supported extensions.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

internal class NotebookInsertDataInputCellAndSetFileAction(private val file: VirtualFile) : NotebookInsertDataInputCellAction() {
  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)
    editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)?.also { cell ->
      val project = editor.project ?: return@also
      // Null when the document has no backing file; the call below then receives no notebook path.
      val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
      cell.setFileInfoUndoable(file.toNioPath(), project, notebookPath, editor.document)
    }
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater()
      .derive {
        addVisualCustomizer { _, event ->
          event.presentation.setText(file.name, false)
          event.presentation.icon = JupyterCoreIcons.ImportDataCell

          val editor = event.dataContext.notebookEditor?.takeIf { it.hasCellSelectionModelSupport }
          val project = editor?.project
          if (editor != null && project != null) {
            val notebookPath = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
            val presentableStringPath = JupyterPathUtils.getFilePresentableString(file.toNioPath(), project, notebookPath)
            // For a presentable string "data/sales.csv" the secondary text is "data"; a bare name
            // has no parent and yields an empty string.
            val parent = Path.of(presentableStringPath).parent

            event.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, parent?.toString() ?: "")
          }
          event.presentation.isEnabled = file.extension in JupyterAttachNewFileAction.SUPPORTED_EXTENSIONS
        }
      }
  }
}
