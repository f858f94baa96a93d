/*
 * Lets the user pick a table data file and inserts a data input cell bound to it. The chosen path
 * is parked on the notebook editor as user data, then the inherited insertion runs; its
 * onCellInserted hook reads the path back and writes it into the new cell's import metadata with
 * the project and notebook path. Storing the path must precede the super call, or the hook finds
 * nothing.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import java.nio.file.Path

internal class NotebookSelectFileAndInsertDataInputCellAction : NotebookInsertDataInputCellAction() {

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val file = FileChooser.chooseFile(
      JupyterAttachNewFileAction.tableDataFileChooserDescriptor,
      project,
      null)
    // Cancelling the chooser yields null and nothing is inserted.
    val path = file?.toNioPath() ?: return
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext)

    if (editor != null && editor.hasCellSelectionModelSupport) {
      NotebookCellLines.get(editor)
      if (editor.cellSelectionModel != null) {
        // The path is stored only when the editor has a cell selection model; otherwise the cell
        // is still inserted but its metadata is left unchanged.
        editor.putUserData(selectedFile, path)
      }
    }
    super.actionPerformed(event)
  }

  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)
    // The cell is found by the interval's ordinal; any missing cell, path or project silently
    // skips setting metadata.
    val cell = getNotebookFileOrNull(editor)?.notebookOrNull?.getCell(interval.ordinal) ?: return
    val file = editor.getUserData(selectedFile) ?: return
    val project = editor.project ?: return
    // Null when the document has no backing file.
    val notebookFile = FileDocumentManager.getInstance().getFile(editor.document)?.toNioPath()
    setDataInputMetadata(cell, getImportFileMetadataOrDefault(cell).copy(file, project, notebookFile))
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    // Keeps the inherited update behaviour and only overrides the text and icon.
    return super.createActionUpdater().derive {
      addVisualCustomizer { action, e ->
        e.presentation.text = JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file")
        e.presentation.icon = AllIcons.Actions.Upload
      }
    }
  }

  companion object {
    private val selectedFile = Key<Path>("DataSpell Add Cell Selected File")
  }
}
