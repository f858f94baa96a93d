/*
 * Maps each non-code Jupyter cell type to a text suffix that starts with a space, and exposes the
 * suffixes for lookups that need only the suffix text.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal val nonCodeCellTypeToSuffix = mapOf(
  JupyterCellType.RAW to " raw",
  JupyterCellType.MARKDOWN to " md",
  JupyterCellType.SQL to " sql",
  JupyterCellType.HEADING to " heading",
  JupyterCellType.HTML to " html",
  JupyterCellType.DATA_INPUT to " data_input",
  JupyterCellType.CHECKBOX to " checkbox",
  JupyterCellType.TEXT_FIELD to " text",
  JupyterCellType.DROPDOWN to " dropdown",
  JupyterCellType.NUMBER_FIELD to " number",
  JupyterCellType.DATA_WRANGLER to " data_wrangler",
  JupyterCellType.VISUALIZATION to " visualization",
)

/**
 * The map has twelve entries, each with a different suffix.
 */
internal val nonCodeCellSuffixes = nonCodeCellTypeToSuffix.values
