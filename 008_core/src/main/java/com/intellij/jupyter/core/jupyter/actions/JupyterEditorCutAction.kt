/*
 * Hands the platform's editor cut action and the notebook cut-cell action to
 * JupyterModeDependentAction. DumbAware keeps it usable during indexing, and the private
 * constructor blocks direct instantiation.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.common.NotebookCutCellAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.project.DumbAware

internal class JupyterEditorCutAction private constructor() : JupyterModeDependentAction(
  ActionManager.getInstance().getAction(IdeActions.ACTION_EDITOR_CUT),
  getAction(NotebookCutCellAction::class.java),
), DumbAware
