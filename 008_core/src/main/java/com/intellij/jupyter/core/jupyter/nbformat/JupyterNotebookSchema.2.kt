package com.intellij.jupyter.core.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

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
