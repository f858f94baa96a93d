/*
 * Declares a program runner for debugging notebook cells: it exposes a debug connection notifier
 * and builds a debug session for one Jupyter cell.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ProgramRunner
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

interface NotebookDebugRunner : ProgramRunner<RunnerSettings> {
  val connectionNotifier: DebugConnectionNotifier

  /**
   * May return null instead of a session; afterCellExecuted defaults to a no-op.
   */
  fun createDebugSession(
    project: Project,
    jupyterPsiCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    afterCellExecuted: () -> Unit = {}
  ): XDebugSession?
}
