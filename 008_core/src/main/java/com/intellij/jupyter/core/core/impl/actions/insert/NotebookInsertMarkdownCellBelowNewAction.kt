/*
 * Binds NotebookCellBorderInsertBelowAction to the DOWN destination and the MARKDOWN cell type,
 * and the constructor is private.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines

class NotebookInsertMarkdownCellBelowNewAction private constructor() : NotebookCellBorderInsertBelowAction(ActionDestination.DOWN, NotebookCellLines.CellType.MARKDOWN)
