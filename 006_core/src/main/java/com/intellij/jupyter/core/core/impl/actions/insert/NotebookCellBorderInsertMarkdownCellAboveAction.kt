/*
 * Border toolbar version of the registered markdown-cell-above insert action.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

class NotebookCellBorderInsertMarkdownCellAboveAction : NotebookCellBorderActionWrapper(
  NotebookInsertMarkdownCellAboveAction::class
)
