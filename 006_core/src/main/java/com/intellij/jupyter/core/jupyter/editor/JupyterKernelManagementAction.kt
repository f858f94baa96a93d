/*
 * Maps a kernel's execution state to the icon shown for it, and looks up the kernel specs offered
 * by the Jupyter server tied to a project and file.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.connections.execution.getJupyterServer
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

private val kernelStartingIcon: Icon = AllIcons.Nodes.Plugin
private val kernelIdleIcon: Icon = AllIcons.Debugger.Db_muted_disabled_breakpoint
private val kernelBusyIcon: Icon = AllIcons.Debugger.Db_muted_breakpoint
private val kernelErrorIcon: Icon = AllIcons.Debugger.Db_exception_breakpoint
private val kernelUnknownStateIcon: Icon = AllIcons.Nodes.Unknown
internal val serverNotConnected: Icon = AllIcons.Nodes.Pluginobsolete

/**
 * A null state maps to the unknown-state icon. The `when` has no `else` and covers the four enum
 * states, so adding a state makes this fail to compile until it gets a branch.
 */
internal fun JupyterExecutionState?.getIcon(): Icon {
  return when (this) {
    null -> kernelUnknownStateIcon
    JupyterExecutionState.STARTING -> kernelStartingIcon
    JupyterExecutionState.IDLE -> kernelIdleIcon
    JupyterExecutionState.BUSY -> kernelBusyIcon
    JupyterExecutionState.ERROR -> kernelErrorIcon
  }
}

/**
 * Returns null when no server is found for the project and file, or when that server's spec list
 * is null.
 */
fun getKernelSpecsForCurrentConnectionParameters(project: Project, virtualFile: VirtualFile?): List<JupyterKernelSpec>? = getJupyterServer(project, virtualFile)?.kernelSpecs
