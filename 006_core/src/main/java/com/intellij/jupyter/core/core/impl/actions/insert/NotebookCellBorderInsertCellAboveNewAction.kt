package com.intellij.jupyter.core.core.impl.actions.insert

/**
 * Wraps a fresh action instance instead of the one registered in the action manager.
 */
class NotebookCellBorderInsertCellAboveNewAction : NotebookCellBorderActionWrapper(NotebookInsertCellAboveAction())
