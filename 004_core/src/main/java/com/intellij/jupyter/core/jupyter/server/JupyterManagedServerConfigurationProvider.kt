/*
 * Resolves the managed Jupyter server info for a module and an optional notebook file. Registered
 * extensions are asked in list order, and the first non-null answer wins. If none answers, the
 * info is built from the connection config stored for the file or project, or from DEFAULT when
 * that config is not a managed one. Its path is the canonical content root of the backing file, or
 * the module base path.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.helper.getBasePath
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.io.toCanonicalPath

interface JupyterManagedServerConfigurationProvider {
  fun getJupyterManagedServerConfiguration(module: Module, notebookVirtualFile: BackedNotebookVirtualFile?): JupyterRuntimeManagedServerInfo?

  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterManagedServerConfigurationProvider>("com.intellij.jupyter.core.jupyterManagedServerConfigurationProvider")

    // With no extension registered, or every extension returning null, the fallback in run always
    // produces a result, so this never returns null.
    fun getJupyterManagedServerConfiguration(module: Module, file: BackedNotebookVirtualFile? = null): JupyterRuntimeManagedServerInfo =
      EP_NAME.extensionList
        .firstNotNullOfOrNull { it.getJupyterManagedServerConfiguration(module, file) }
        ?: run {
        // A config of any other kind makes the safe cast yield null, which selects
        // JupyterManagedServerConfig.DEFAULT and its id.
        val jupyterManagedServerConfig = (JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, module.project) as? JupyterManagedServerConfig
                                         ?: JupyterManagedServerConfig.DEFAULT)
        // A null file, or a file outside every content root, falls through to
        // module.getBasePath().
        JupyterRuntimeManagedServerInfo(
          jupyterManagedServerConfig.id,
          module,
          JupyterServerPathUtils.getContentRootForFile(module, file?.file)?.toCanonicalPath()
          ?: module.getBasePath(),
          module.name
        )

      }
  }
}
