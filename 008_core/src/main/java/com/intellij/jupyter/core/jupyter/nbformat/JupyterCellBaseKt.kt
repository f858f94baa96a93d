@file:JvmName("JupyterCellBaseKt")

package com.intellij.jupyter.core.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Default cell name markers per cell type
 */
internal val cellNames = mapOf(
  JupyterCellType.CODE to "#%%\n",
  JupyterCellType.MARKDOWN to "#%% md\n",
  JupyterCellType.RAW to "#%% raw\n",
)
