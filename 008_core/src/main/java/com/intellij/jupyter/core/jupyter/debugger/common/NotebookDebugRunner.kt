/*
 * Contract for a program runner that starts a debug session for one notebook cell, from the cell,
 * its interval pointer and its file, and returns the session or null. Output goes to an optional
 * consumer, and afterCellExecuted defaults to a no-op.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ProgramRunner
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * This interface is designed to facilitate a 'notebook debug runner' to execute 'JupyterPsiCell'.
 */
interface NotebookDebugRunner : ProgramRunner<RunnerSettings> {
  fun createDebugSession(
    project: Project,
    jupyterPsiCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    output: OutputConsumer? = null,
    afterCellExecuted: () -> Unit = {}
  ): XDebugSession?

  val connectionNotifier: DebugConnectionNotifier
}
