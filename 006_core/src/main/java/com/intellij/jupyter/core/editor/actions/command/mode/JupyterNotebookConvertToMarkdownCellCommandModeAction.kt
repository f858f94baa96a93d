/*
 * Wraps NotebookConvertToMarkdownCellAction in JupyterCommandModeActionWrapper, passing its class
 * rather than an action instance.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertToMarkdownCellAction

internal class JupyterNotebookConvertToMarkdownCellCommandModeAction : JupyterCommandModeActionWrapper(
  NotebookConvertToMarkdownCellAction::class
)
