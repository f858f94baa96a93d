/*
 * Holds the marker text that opens a cell and the suffix that follows it for each non-code cell
 * type, so a cell header reads as the marker plus an optional suffix.
 */
@file:JvmName("JupyterNotebookSchemaKt")

package com.intellij.jupyter.core.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

const val CELL_MARKER = "#%%"
/**
 * Each suffix starts with a space, so a markdown header is "#%% md".
 */
const val RAW_CELL_SUFFIX = " raw"
const val MARKDOWN_CELL_SUFFIX = " md"
const val SQL_CELL_SUFFIX = " sql"
const val HEADING_CELL_SUFFIX = " heading"
const val HTML_CELL_SUFFIX = " html"
const val DATA_IMPORT_CELL_SUFFIX = " data_import"

/**
 * Cell types absent from this map get the bare marker with no suffix.
 */
val nonCodeCellTypeToSuffix = mapOf(
  JupyterCellType.RAW to RAW_CELL_SUFFIX,
  JupyterCellType.MARKDOWN to MARKDOWN_CELL_SUFFIX,
  JupyterCellType.SQL to SQL_CELL_SUFFIX,
  JupyterCellType.HEADING to HEADING_CELL_SUFFIX,
  JupyterCellType.HTML to HTML_CELL_SUFFIX,
  JupyterCellType.DATA_IMPORT to DATA_IMPORT_CELL_SUFFIX
)

/**
 * These are the map's values, so the list follows the map's order.
 */
val nonCodeCellSuffixes: Collection<String> = nonCodeCellTypeToSuffix.values
