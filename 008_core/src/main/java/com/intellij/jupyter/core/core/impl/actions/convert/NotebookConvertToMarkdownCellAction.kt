/*
 * Converts selected cells to markdown, and afterwards the editor enters command mode.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

open class NotebookConvertToMarkdownCellAction : NotebookConvertCellAction(JupyterCellType.MARKDOWN, "jupyter.cell.type.markdown")
