/*
 * Hands the platform's editor copy action and the notebook copy-cell action to
 * JupyterModeDependentAction. DumbAware keeps it usable during indexing, and the private
 * constructor blocks direct instantiation.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.common.NotebookCopyCellAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.project.DumbAware

internal class JupyterEditorCopyAction private constructor() : JupyterModeDependentAction(
  ActionManager.getInstance().getAction(IdeActions.ACTION_EDITOR_COPY),
  getAction(NotebookCopyCellAction::class.java),
), DumbAware
