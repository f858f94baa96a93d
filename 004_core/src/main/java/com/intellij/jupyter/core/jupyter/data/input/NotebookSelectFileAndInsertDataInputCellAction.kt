/*
 * Lets the user pick a table data file and inserts a data input cell bound to that file.
 * actionPerformed opens a file chooser, stores the chosen path on the editor under
 * SELECTED_FILE_KEY, then hands off to the base insert action. onCellInserted reads that path back
 * and writes it into the new cell's data input metadata, together with the project and the
 * notebook's own path. The toolbar entry derives the base updater and replaces its text and icon.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import java.nio.file.Path

internal class NotebookSelectFileAndInsertDataInputCellAction : NotebookInsertDataInputCellAction() {
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    // Cancelling the chooser yields null, so the action ends here and no cell is inserted.
    val selected = FileChooser.chooseFile(JupyterAttachNewFileAction.tableDataFileChooserDescriptor, project, null) ?: return
    val path = selected.toNioPath() ?: return
    // Remember the chosen file so that onCellInserted can attach it to the new cell
    NotebookCellLinesActionUtil.withCellLinesAndSelection(event) { editor, _, _ ->
      editor.putUserData(SELECTED_FILE_KEY, path)
    }
    // Runs only after the path is stored, so a cancelled chooser or an unavailable path never
    // produces an empty inserted cell.
    super.actionPerformed(event)
  }

  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)

    // The interval's ordinal is the cell index in the notebook model; this is null when the editor
    // is not backed by a notebook file.
    val cell = editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)
    val path = editor.getUserData(SELECTED_FILE_KEY)

    // The cell is already inserted by this point, so a missing project leaves it without file
    // metadata rather than undoing the insertion.
    val project = editor.project ?: return

    if (cell != null && path != null) {
      val document = editor.document
      // A document without a backing file cannot give the notebook's path, so the cell keeps its
      // default metadata.
      val currentFile = FileDocumentManager.getInstance().getFile(document) ?: return
      val currentPath = currentFile.toNioPath() ?: return
      // Starting from the existing or default metadata keeps its other fields and replaces only
      // what copy sets.
      cell.dataInputMetadata = cell.importFileMetadataOrDefault.copy(path, project, currentPath)
    }
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addVisualCustomizer { _, event ->
        event.presentation.text = JupyterBundle.message("jupyter.data.input.toolbar.attach.new.file")
        event.presentation.icon = AllIcons.Actions.Upload
      }
    }
  }
}

/**
 * The file chosen in actionPerformed, kept on the editor until onCellInserted attaches it to the new cell.
 */
private val SELECTED_FILE_KEY: Key<Path> = Key.create("NotebookSelectFileAndInsertDataInputCellAction.selectedFile")
