/*
 * Binds NotebookInsertCell to the DOWN destination and the MARKDOWN cell type, and the private
 * constructor stops other code from creating instances.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines

class NotebookInsertMarkdownCellBelowAction private constructor() : NotebookInsertCell(ActionDestination.DOWN, NotebookCellLines.CellType.MARKDOWN)
