/*
 * Insert action bound to raw cells, inheriting all behaviour unchanged.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.notebooks.jupyter.core.jupyter.CellType

internal class NotebookInsertRawNBCellAction private constructor() : NotebookInsertCellAction(CellType.RAW)
