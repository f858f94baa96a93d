/*
 * Adapts the kernel process tool window coordinator for IPython notebooks: it supplies no
 * variables view and builds the help id from the notebook file path.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.execution.kernel.KernelProcessAttachable
import com.intellij.jupyter.execution.toolwindow.KernelProcessToolWindowCoordinator
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content

class IPyKernelProcessToolWindowCoordinator(
  project: Project,
  vfile: BackedNotebookVirtualFile,
) : KernelProcessToolWindowCoordinator(project, vfile) {

  override fun createVariablesView(layoutUi: RunnerLayoutUi, handler: KernelProcessAttachable): Content? {
    // Null is returned for every layout and handler, so this coordinator adds no variables
    // content.
    return null
  }

  /**
   * Example: a notebook at /p/a.ipynb yields "IPYKERNEL: /p/a.ipynb".
   */
  override fun buildHelpId(vf: BackedNotebookVirtualFile) = "IPYKERNEL: ${vf.file.path}"
}
