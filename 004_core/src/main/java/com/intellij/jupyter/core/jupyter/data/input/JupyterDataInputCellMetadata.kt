/*
 * Stores a cell's file-import settings as JSON in the cell metadata under "import_data_from_file",
 * converting with Jackson in both directions. Reading returns null when nothing is stored, and
 * assigning null removes the key. setFileInfo replaces any table-import settings with file-import
 * settings but keeps the existing variable name. setFileInfoUndoable runs the same change inside
 * an IDE command tied to the document.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Reports false when the cell has no file metadata at all.
 */
val JupyterCell.hasFileMetadata: Boolean get() = dataInputMetadata?.hasFileMetadata() ?: false

var JupyterCell.dataInputMetadata: JupyterDataInputCellMetadata?
  get() = jackson.treeToValue(getMetadata("import_data_from_file"), JupyterDataInputCellMetadata::class.java)
  set(value) {
    if (value == null) {
      removeMetadata("import_data_from_file")
    }
    else {
      val metadataTree = jackson.valueToTree<JsonNode>(value)
      setMetadata("import_data_from_file", metadataTree)
    }
  }

val JupyterCell.importFileMetadataOrDefault: JupyterDataInputCellMetadata get() = dataInputMetadata ?: JupyterDataInputCellMetadata.default

fun JupyterCell.setFileInfo(filePath: Path?, project: Project, notebookPath: Path) {
  // File metadata is checked first, then table metadata, so switching a cell from a table source
  // to a file keeps its variable name.
  val variableName = dataInputMetadata?.variableName ?: dataInputTableMetadata?.variableName

  dataInputMetadata = JupyterDataInputCellMetadata.create(filePath, variableName, project, notebookPath)

  // Table metadata is cleared only after its variable name has been read above; reversing these
  // steps would lose that name.
  dataInputTableMetadata = null
}

fun JupyterCell.setFileInfoUndoable(filePath: Path?, project: Project, notebookPath: Path, document: Document) {
  // The whole edit runs as one command on the given document, so the IDE can undo it as a unit.
  CommandProcessor.getInstance().executeCommand(project, {
    with(JupyterDataInputUtil) {
      setDataInfoUndoable(project, document) {
        setFileInfo(filePath, project, notebookPath)
      }
    }
  }, null, null, document)
}
