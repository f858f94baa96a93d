/*
 * Hands out IPython kernel tool window coordinators. A notebook file is accepted only when it is a
 * Python notebook, and each create call builds a new coordinator for the given project and file.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.execution.toolwindow.KernelProcessToolWindowCoordinator
import com.intellij.jupyter.execution.toolwindow.KernelProcessToolWindowCoordinatorProvider
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.project.Project

class IPyKernelProcessToolWindowCoordinatorProvider : KernelProcessToolWindowCoordinatorProvider {
  override fun canHandle(vfile: BackedNotebookVirtualFile): Boolean = vfile.isPyNotebook

  override fun create(project: Project, vfile: BackedNotebookVirtualFile): KernelProcessToolWindowCoordinator {
    return IPyKernelProcessToolWindowCoordinator(project, vfile)
  }
}
