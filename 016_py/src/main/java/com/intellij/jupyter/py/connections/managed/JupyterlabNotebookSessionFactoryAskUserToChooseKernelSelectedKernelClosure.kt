package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterKernelChooser
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda, run on the EDT, that shows the kernel chooser for the server's kernels and
 * returns the picked kernel, or null when the user cancels.
 */
internal class JupyterlabNotebookSessionFactoryAskUserToChooseKernelSelectedKernelClosure(
  private val project: Project,
  private val availableKernels: List<JupyterKernelSpec>,
) : suspend (CoroutineScope) -> JupyterKernelSpec? {
  /**
   * The scope is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): JupyterKernelSpec? {
    val kernelChooser = JupyterKernelChooser(project, availableKernels)
    // showAndGet waits until the dialog closes and is true only on OK. Cancelling gives null even
    // when a kernel was picked.
    return if (kernelChooser.showAndGet()) kernelChooser.getSelectedKernel() else null
  }
}
