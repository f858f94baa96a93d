/*
 * Holds a popup action that drops the runtime the runtime service keeps for one notebook file when
 * chosen.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vfs.VirtualFile

/**
 * The label comes from the caller, and the service and file are fixed when the action is built.
 */
internal class JupyterServerChooserActionCreatePopupActionGroupClosure(
  switchActionText: String,
  private val jupyterRuntimeService: JupyterRuntimeService,
  private val virtualFile: VirtualFile,
) : AnAction(switchActionText) {
  override fun actionPerformed(e: AnActionEvent) {
    jupyterRuntimeService.clearRuntime(virtualFile)
  }
}
