/*
 * Keeps a cell's file-import settings as JSON in its "import_data_from_file" metadata, converting
 * through Jackson to and from JupyterDataInputCellMetadata. File and table import settings exclude
 * each other. setFileInfo keeps the variable name from whichever one is present, writes new file
 * metadata and clears the table metadata. setFileInfoUndoable runs that inside a command on the
 * document through JupyterDataInputUtil.setDataInfoUndoable.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.nio.file.Path

// Shortcuts and utils
val JupyterCell.hasFileMetadata: Boolean
  get() = dataInputMetadata?.hasFileMetadata() ?: false

var JupyterCell.dataInputMetadata: JupyterDataInputCellMetadata?
  get() = jackson.treeToValue(getMetadata("import_data_from_file"),
                              JupyterDataInputCellMetadata::class.java)
  set(newValue) {
    // Assigning null deletes the key outright instead of storing a JSON null.
    if (newValue == null)
      removeMetadata("import_data_from_file")
    else
      setMetadata("import_data_from_file", jackson.valueToTree(newValue))
  }

val JupyterCell.importFileMetadataOrDefault: JupyterDataInputCellMetadata
  get() = dataInputMetadata ?: JupyterDataInputCellMetadata.default

fun JupyterCell.setFileInfo(filePath: Path?, project: Project, notebookPath: Path?) {
  // File metadata's name wins over the table's. A cell holding only table metadata with variable
  // "df" passes "df" to create, so switching the source keeps the name.
  val varName = dataInputMetadata?.variableName ?: dataInputTableMetadata?.variableName
  dataInputMetadata = JupyterDataInputCellMetadata.create(filePath, varName, project, notebookPath)

  // remove table input data
  dataInputTableMetadata = null
}


fun JupyterCell.setFileInfoUndoable(filePath: Path?, project: Project, notebookPath: Path?, document: Document) {
  // Runs with no command name or group id, bound to this document.
  CommandProcessor.getInstance().executeCommand(project,
                                                { JupyterDataInputUtil.setDataInfoUndoable(this, project, document) {
                                                  setFileInfo(filePath, project, notebookPath)
                                                } },
                                                null,
                                                null,
                                                document
  )
}
