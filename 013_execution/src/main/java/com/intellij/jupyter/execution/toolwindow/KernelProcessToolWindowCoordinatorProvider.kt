/*
 * Extension point that lets plugins supply coordinators; KernelProcessToolWindowCoordinatorService
 * walks the registered providers in list order and asks the first one that accepts a notebook to
 * create its coordinator.
 */
package com.intellij.jupyter.execution.toolwindow

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Makes the kernel process tab of the notebooks whose kernels it knows.
 */
interface KernelProcessToolWindowCoordinatorProvider {
  /**
   * Checked before create; a notebook that no provider accepts gets no kernel process tab.
   */
  fun canHandle(vfile: BackedNotebookVirtualFile): Boolean

  fun create(project: Project, vfile: BackedNotebookVirtualFile): KernelProcessToolWindowCoordinator

  companion object {
    val EP_NAME: ExtensionPointName<KernelProcessToolWindowCoordinatorProvider> =
      ExtensionPointName.create("com.intellij.jupyter.execution.kernelProcessToolWindowCoordinatorProvider")
  }
}
