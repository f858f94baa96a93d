/*
 * Wraps JupyterInterruptKernelAction in JupyterCommandModeActionWrapper, passing its class rather
 * than an instance.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.jupyter.editor.JupyterInterruptKernelAction

internal class JupyterNotebookInterruptKernelCommandModeAction : JupyterCommandModeActionWrapper(
  JupyterInterruptKernelAction::class
)
