/*
 * Declares the editable model of one notebook cell: its type, source, outputs, execution state and
 * timing, visibility flags, attachments and metadata, together with a schema, a level and a
 * nullable index.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.time.ZonedDateTime

/**
 * Metadata is reached as JsonNode through JupyterMetadataAware and as a whole ObjectNode through
 * JupyterAllMetadataAware.
 */
interface JupyterCell : JupyterMetadataAware<JsonNode>, JupyterAllMetadataAware<ObjectNode> {
	var cellType: JupyterCellType

	var executionCount: Int?
	var isExecuting: Boolean

	var collapsed: Boolean

	var source: String

	var outputs: JupyterOutputs?

	val attachments: JupyterAttachments?

	var id: String?

	var executionStartTime: ZonedDateTime?
	var executionEndTime: ZonedDateTime?

	var sourceHidden: Boolean
	var outputsHidden: Boolean

	val schema: JupyterNotebookCellSchema

	var metadata: JupyterMetadata

	val level: Int

	val index: Int?
}
