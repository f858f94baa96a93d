package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/**
 * Moves the selection to the previous cell, using direction UP.
 */
open class NotebookSelectCellAboveAction : NotebookSelectCellBelowOrAboveAction(ActionDestination.UP)
