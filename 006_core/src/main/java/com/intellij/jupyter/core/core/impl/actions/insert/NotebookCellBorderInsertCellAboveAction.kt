/*
 * Border toolbar version of the registered code-cell-above insert action.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

class NotebookCellBorderInsertCellAboveAction : NotebookCellBorderActionWrapper(NotebookInsertCellAboveAction::class)
