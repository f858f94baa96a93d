/*
 * Mirrors the file-import accessors for table imports: metadata under
 * JupyterDataInputCellTableMetadata.key is read into and written from the data class through
 * Jackson. setTableInfo clears any file metadata and stores new table metadata, keeping the
 * existing variable name. setTableInfoUndoable runs it through
 * JupyterDataInputUtil.setDataInfoUndoable, without its own CommandProcessor.executeCommand
 * wrapper as the file variant has.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

var JupyterCell.dataInputTableMetadata: JupyterDataInputCellTableMetadata?
  get() = jackson.treeToValue(getMetadata(JupyterDataInputCellTableMetadata.key),
                              JupyterDataInputCellTableMetadata::class.java)
  set(newValue) {
    // Null deletes the key instead of writing a JSON null.
    if (newValue == null)
      removeMetadata(JupyterDataInputCellTableMetadata.key)
    else
      setMetadata(JupyterDataInputCellTableMetadata.key, jackson.valueToTree(newValue))
  }

val JupyterCell.importTableMetadataOrDefault: JupyterDataInputCellTableMetadata
  get() = dataInputTableMetadata ?: JupyterDataInputCellTableMetadata.default

val JupyterCell.hasTableMetadata: Boolean
  get() = dataInputTableMetadata?.hasTableMetadata() ?: false

fun JupyterCell.setTableInfo(dataSourceUniqueId: String, tableObjectPath: String, tableName: String) {
  // The name must be read before the next line clears file metadata; swapping them would lose a
  // name held only there.
  val varName = dataInputMetadata?.variableName ?: dataInputTableMetadata?.variableName
  dataInputMetadata = null
  dataInputTableMetadata = JupyterDataInputCellTableMetadata(
    dataSourceUniqueId,
    tableObjectPath,
    tableName,
    varName,
  )
}

fun JupyterCell.setTableInfoUndoable(dataSourceUniqueId: String, tableObjectPath: String, tableName: String, project: Project, document: Document) {
  JupyterDataInputUtil.setDataInfoUndoable(this, project, document, action = {
    setTableInfo(dataSourceUniqueId, tableObjectPath, tableName)
  })
}
