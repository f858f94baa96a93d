/*
 * Supplies the notebook-level metadata accessor for the schema, reading the required top-level
 * metadata object through a filter that rejects the kernel_info key.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchema

abstract class JupyterNotebookSchemaBase(override val version: JupyterNotebookSchemaVersion) : JupyterNotebookSchema {
  private val metadataFieldName = "metadata"
  override fun getMetadata(json: ObjectNode): JupyterMetadata =
    JupyterMetadata(json, metadataFieldName, required = true, filter = { f -> f != "kernel_info" })
}
