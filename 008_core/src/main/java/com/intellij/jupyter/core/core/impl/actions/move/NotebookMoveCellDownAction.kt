/*
 * Fixes the shared cell move action to the DOWN direction.
 */
package com.intellij.jupyter.core.core.impl.actions.move

import com.intellij.jupyter.core.jupyter.actions.ActionDestination

open class NotebookMoveCellDownAction : NotebookCellMoveAction(ActionDestination.DOWN)
