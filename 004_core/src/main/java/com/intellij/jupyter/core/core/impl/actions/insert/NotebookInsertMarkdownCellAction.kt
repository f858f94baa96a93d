/*
 * Insert action bound to markdown cells, inheriting all behaviour unchanged.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.notebooks.jupyter.core.jupyter.CellType

internal class NotebookInsertMarkdownCellAction private constructor(): NotebookInsertCellAction(CellType.MARKDOWN)
