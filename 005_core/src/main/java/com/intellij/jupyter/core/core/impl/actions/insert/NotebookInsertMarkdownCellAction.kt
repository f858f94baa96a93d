/*
 * Insertion action fixed to MARKDOWN cells, with the base behaviour unchanged.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.notebooks.visualization.NotebookCellLines

class NotebookInsertMarkdownCellAction private constructor() : NotebookInsertCellAction(NotebookCellLines.CellType.MARKDOWN)
