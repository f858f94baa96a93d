/*
 * Keeps one Python environment state manager per notebook file in a project. A manager exists only
 * after addEnvironmentStateManager has run for that file and found it to be a Python notebook, so
 * lookups made before that return null.
 */
package com.intellij.jupyter.py.environment.stores

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.editor.isPythonNotebook
import com.intellij.jupyter.py.environment.PythonNotebookEnvironmentStateManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class PythonEnvironmentStateManagersStore(private val project: Project) {
  /**
   * Keyed by notebook file; adding the same file twice replaces the earlier manager.
   */
  private var environmentStateManagers = ConcurrentHashMap<BackedNotebookVirtualFile, PythonNotebookEnvironmentStateManager>()

  companion object {
    fun getInstance(project: Project): PythonEnvironmentStateManagersStore = project.service()
  }

  suspend fun addEnvironmentStateManager(backedNotebookVirtualFile: BackedNotebookVirtualFile) {
    // The notebook check runs inside a read action.
    if (!readAction { isPythonNotebook(backedNotebookVirtualFile) }) {
      return
    }

    environmentStateManagers[backedNotebookVirtualFile] = PythonNotebookEnvironmentStateManager(project, backedNotebookVirtualFile)
  }

  /**
   * Null for files never added or not Python notebooks.
   */
  fun getEnvironmentStateManager(backedNotebookVirtualFile: BackedNotebookVirtualFile): PythonNotebookEnvironmentStateManager? {
    return environmentStateManagers[backedNotebookVirtualFile]
  }
}
