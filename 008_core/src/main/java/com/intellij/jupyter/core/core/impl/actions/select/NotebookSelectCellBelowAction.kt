/*
 * Fixes the shared select-cell action to move the selection downward.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.jupyter.actions.ActionDestination

open class NotebookSelectCellBelowAction : NotebookSelectCellBelowOrAboveAction(ActionDestination.DOWN)
