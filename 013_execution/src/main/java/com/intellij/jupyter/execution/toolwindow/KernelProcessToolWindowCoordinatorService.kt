package com.intellij.jupyter.execution.toolwindow

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * The kernel process tabs of a project's notebooks, one coordinator a notebook.
 */
@Service(Service.Level.PROJECT)
class KernelProcessToolWindowCoordinatorService(private val project: Project) {
  private val coordinators = ConcurrentHashMap<BackedNotebookVirtualFile, KernelProcessToolWindowCoordinator>()

  /**
   * Never creates a coordinator; null until getOrCreate has made one.
   */
  fun get(vfile: BackedNotebookVirtualFile): KernelProcessToolWindowCoordinator? = coordinators[vfile]

  /** The notebook's coordinator, made by the first provider that takes the notebook; null when none does. */
  fun getOrCreate(vfile: BackedNotebookVirtualFile): KernelProcessToolWindowCoordinator? {
    // An existing coordinator is returned without asking the providers.
    coordinators[vfile]?.let { return it }
    val provider = KernelProcessToolWindowCoordinatorProvider.EP_NAME.extensionList.firstOrNull { it.canHandle(vfile) } ?: return null
    // If two callers race, computeIfAbsent creates only one coordinator, and both callers get it.
    return coordinators.computeIfAbsent(vfile) { provider.create(project, it) }
  }

  companion object {
    fun getInstance(project: Project): KernelProcessToolWindowCoordinatorService = project.service()
  }
}
