/*
 * Hands the platform's editor paste action and the notebook paste-cell action to
 * JupyterModeDependentAction. DumbAware keeps it usable during indexing, and the private
 * constructor blocks direct instantiation.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.common.NotebookPasteCellAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.project.DumbAware

internal class JupyterEditorPasteAction private constructor() : JupyterModeDependentAction(
  ActionManager.getInstance().getAction(IdeActions.ACTION_EDITOR_PASTE),
  getAction(NotebookPasteCellAction::class.java)
), DumbAware
