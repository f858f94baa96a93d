/*
 * Gives the shared merge action ActionDestination.UP, so its update disables it on the first cell.
 */
package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.jupyter.actions.ActionDestination

class NotebookMergeCellAboveAction private constructor() : NotebookMergeCellAboveOrBelowAction(ActionDestination.UP)
