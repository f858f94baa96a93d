/*
 * Insertion action fixed to RAW cells, with the base behaviour unchanged.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.notebooks.visualization.NotebookCellLines

class NotebookInsertRawNBCellAction private constructor() : NotebookInsertCellAction(NotebookCellLines.CellType.RAW)
