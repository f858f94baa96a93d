/*
 * Maps eight non-code cell types to suffix strings that each begin with a space, and exposes the
 * suffixes on their own.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

val nonCodeCellTypeToSuffix = mapOf(
    JupyterCellType.RAW to " raw",
    JupyterCellType.MARKDOWN to " md",
    JupyterCellType.SQL to " sql",
    JupyterCellType.HEADING to " heading",
    JupyterCellType.HTML to " html",
    JupyterCellType.DATA_INPUT to " data_input",
    JupyterCellType.DATA_WRANGLER to " data_wrangler",
    JupyterCellType.VISUALIZATION to " visualization",
)
/**
 * A view of the map's values, so the suffixes keep the order in which the map lists their types.
 */
val nonCodeCellSuffixes = nonCodeCellTypeToSuffix.values
