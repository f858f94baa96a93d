/*
 * Converts selected cells to code; its popup label comes from jupyter.cell.type.code.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

open class NotebookConvertToCodeCellAction : NotebookConvertCellAction(JupyterCellType.CODE, "jupyter.cell.type.code")
