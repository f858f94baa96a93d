/*
 * Resolves Jupyter connection parameters for module settings by branching on the sealed settings
 * kind. Configured servers give parameters straight from their URI and auth handler. Managed
 * servers look up the module's managed-server configuration, ask the execution service for its
 * current execution, and take parameters only from a started state. A missing module, missing
 * execution or any non-started state ends in null.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

sealed interface JupyterModuleConnectionSettings {
  /**
   * File-based variant: managed settings need the file's module, so a null file or a file outside
   * every module yields null.
   */
  fun getConnectionParameters(project: Project, virtualFile: VirtualFile?): JupyterConnectionParameters? {
    return when (this) {
      is ManagedServerJupyterModuleConnectionSettings -> {
        val module = virtualFile?.let { ModuleUtilCore.findModuleForFile(it, project) }
        // The file is passed to the configuration lookup along with its module.
        module?.let { getManagedServerEffectiveConnectionParameters(it, virtualFile) }
      }
      is ConfiguredServerJupyterModuleConnectionSettings -> {
        toConnectionParameters()
      }
    }
  }

  /**
   * Module-based variant; the managed lookup runs with no file.
   */
  fun getConnectionParameters(module: Module): JupyterConnectionParameters? =
    when (this) {
      is ManagedServerJupyterModuleConnectionSettings -> {
        getManagedServerEffectiveConnectionParameters(module)
      }
      is ConfiguredServerJupyterModuleConnectionSettings -> {
        toConnectionParameters()
      }
    }

  /**
   * A missing current execution or state ends the safe-call chain with null before the visitor
   * runs; otherwise the visitor maps the state to parameters.
   */
  private fun getManagedServerEffectiveConnectionParameters(module: Module,
                                                            virtualFile: VirtualFile? = null
  ): JupyterConnectionParameters? =
    JupyterManagedServerConfigurationProvider
      .getJupyterManagedServerConfiguration(module, virtualFile)
      .let { JupyterManagedServerExecutionServiceProvider.getInstance().getCurrentExecution(it) }
      ?.state
      ?.accept(object : JupyterServerState.Visitor<JupyterConnectionParameters?> {
        override fun visit(state: JupyterServerStopped): JupyterConnectionParameters? =
          null

        override fun visit(state: JupyterServerStarting): JupyterConnectionParameters? =
          null

        // This is the only branch that returns parameters, so a stopped, starting or finished
        // server gives null and callers must handle that.
        override fun visit(state: JupyterServerStarted): JupyterConnectionParameters? =
          state.connectionParameters

        override fun visit(state: JupyterServerFinished): JupyterConnectionParameters? =
          null
      })
}
