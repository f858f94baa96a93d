package com.intellij.jupyter.core.jupyter.remote.modules

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Paths

/**
 * Keeps one module per remote Jupyter server authority, with the authority's root as its content
 * root, so files of that server belong to a module. The modules live only while the project is
 * open; their module files are never written.
 */
@Service(Service.Level.PROJECT)
class JupyterRemoteEphemeralModuleManager(private val project: Project) {
  /**
   * Serializes find-then-create, so two concurrent calls for one authority can't both create its
   * module.
   */
  private val mutex = Mutex()

  /**
   * Creates the module of [authorityFile]'s authority unless it exists; later calls for the same
   * authority do nothing.
   */
  suspend fun ensureModuleInitialized(authorityFile: JupyterRemoteVirtualFile) {
    mutex.withLock {
      // For example, authority "abc" gives module name "jupyter-remote-abc"; the authority alone
      // tells modules apart.
      val moduleName = "$MODULE_NAME_PREFIX${authorityFile.remotePath.authority}"
      val moduleManager = ModuleManager.getInstance(project)
      if (moduleManager.findModuleByName(moduleName) != null) return
      // Without a project base path the path becomes relative, ".idea/<module name>.iml".
      val moduleFilePath = Paths.get(project.basePath ?: "", ".idea", "$moduleName.iml").toString()
      val module = moduleManager.newModule(moduleFilePath, MODULE_TYPE_ID)
      ModuleRootManager.getInstance(module).contentRoots = arrayOf(authorityFile)
    }
  }

  companion object {
    private const val MODULE_NAME_PREFIX = "jupyter-remote-"
    private const val MODULE_TYPE_ID = "PYTHON_MODULE"

    fun getInstance(project: Project): JupyterRemoteEphemeralModuleManager = project.getService(JupyterRemoteEphemeralModuleManager::class.java)
  }
}
