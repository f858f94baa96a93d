package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion

/**
 * This interface represents a structure of a notebook.json file essentials:
 * It knows where to find kernel spec, metadata, language name, etc.
 */
interface JupyterNotebookSchema {

  /**
   * Returns version of a supported notebook schema
   */
  val version: JupyterNotebookSchemaVersion

  /**
   * Returns [JupyterNotebookCellSchema] for notebook schema [version]
   */
  val cellSchema: JupyterNotebookCellSchema

  /**
   * Null when the notebook json names no language.
   */
  fun getLanguage(json: ObjectNode): String?

  fun getJupyterKernelSpec(json: ObjectNode): JupyterKernelBase?

  fun setJupyterKernelSpec(json: ObjectNode, value: JupyterKernelSpec?)

  /**
   * Null when the json has no cells entry for this schema.
   */
  fun getCells(json: ObjectNode): JsonNode?

  /**
   * Optional method to perform some conversion on json before save
   */
  fun beforeSave(jsonDeepCopy: ObjectNode) {}
  fun getMetadata(json: ObjectNode): JupyterMetadata
  fun createEmptyNotebook(): ObjectNode
}
