/*
 * Defines the cell view a notebook exposes: type, source, outputs, attachments, execution state
 * and display flags; JupyterCellBase reads and writes each of them on the cell's JSON through its
 * schema.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import java.time.ZonedDateTime
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterCell : JupyterMetadataAware<JsonNode>, JupyterAllMetadataAware<ObjectNode> {
  var cellType: JupyterCellType
  var metadata: JupyterMetadata

  val schema: JupyterNotebookCellSchema

  val level: Int
  /**
   * In JupyterCellBase this is null when the cell is not found among its notebook's cells.
   */
  val index: Int?

  /**
   * Stored in the "jupyter" metadata object; true while the cell is executing.
   */
  var isExecuting: Boolean
  var collapsed: Boolean
  var source: String
  var outputs: JupyterOutputs?
  val attachments: JupyterAttachments
  var id: String?

  var executionStartTime: ZonedDateTime?
  var executionEndTime: ZonedDateTime?
  var executionCount: Int?
  var sourceHidden: Boolean
  var outputsHidden: Boolean
}
