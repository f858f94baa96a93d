package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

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

/**
 * Cell marker lines are this prefix optionally followed by one of the suffixes below; no suffix
 * means a code cell.
 */
const val CELL_MARKER = "#%%"
const val RAW_CELL_SUFFIX = " raw"
const val MARKDOWN_CELL_SUFFIX = " md"
const val SQL_CELL_SUFFIX = " sql"
const val HEADING_CELL_SUFFIX = " heading"
const val HTML_CELL_SUFFIX = " html"
const val DATA_IMPORT_CELL_SUFFIX = " data_import"

/**
 * Code cells have no entry here, so looking up a code cell type returns null.
 */
val nonCodeCellTypeToSuffix = mapOf(
  JupyterCellType.RAW to RAW_CELL_SUFFIX,
  JupyterCellType.MARKDOWN to MARKDOWN_CELL_SUFFIX,
  JupyterCellType.SQL to SQL_CELL_SUFFIX,
  JupyterCellType.HEADING to HEADING_CELL_SUFFIX,
  JupyterCellType.HTML to HTML_CELL_SUFFIX,
  JupyterCellType.DATA_IMPORT to DATA_IMPORT_CELL_SUFFIX
)

val nonCodeCellSuffixes = nonCodeCellTypeToSuffix.values
