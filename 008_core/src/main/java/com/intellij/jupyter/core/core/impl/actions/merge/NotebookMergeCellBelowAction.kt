package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/**
 * Gives the shared merge action ActionDestination.DOWN, so its update disables it when the first
 * selected cell is the last interval.
 */
class NotebookMergeCellBelowAction private constructor() : NotebookMergeCellAboveOrBelowAction(ActionDestination.DOWN)
