/*
 * Converts selected cells to SQL; its popup label comes from jupyter.cell.type.sql.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterConvertToSqlCellAction private constructor() : NotebookConvertCellAction(JupyterCellType.SQL, "jupyter.cell.type.sql")
