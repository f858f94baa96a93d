/*
 * Wraps JupyterRestartKernelAction in JupyterCommandModeActionWrapper, passing its class rather
 * than an instance.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.jupyter.actions.JupyterRestartKernelAction

internal class JupyterNotebookRestartKernelCommandModeAction : JupyterCommandModeActionWrapper(
  JupyterRestartKernelAction::class
)
