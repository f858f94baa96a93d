/*
 * Resolves how a managed Jupyter server should be started for a module and, optionally, a file.
 * Registered extensions are asked in order, and the first non-null answer wins. Otherwise a
 * fallback is built from the connection settings stored for the file or project. Extensions return
 * null to defer to later providers or to that fallback.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.helper.getBasePath
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VirtualFile

interface JupyterManagedServerConfigurationProvider {
  fun getJupyterManagedServerConfiguration(module: Module, file: VirtualFile?): JupyterRuntimeManagedServerInfo?

  companion object {
    val EP_NAME: ExtensionPointName<JupyterManagedServerConfigurationProvider> = ExtensionPointName.create(
      "com.intellij.jupyter.core.jupyterManagedServerConfigurationProvider")

    fun getJupyterManagedServerConfiguration(module: Module, file: VirtualFile? = null): JupyterRuntimeManagedServerInfo {
      for (it in EP_NAME.extensionList) {
        it.getJupyterManagedServerConfiguration(module, file)?.let {
          return it
        }
      }

      // A stored config that is not a managed-server config is replaced by the default managed
      // config, whose id becomes the runner id.
      val config = (JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file?.let { BackedNotebookVirtualFile.takeIfBacked(it) }, module.project) as? JupyterManagedServerConfig) ?: JupyterManagedServerConfig.DEFAULT
      // The file's content root is used in canonical form when one is found; otherwise the module
      // base path is used.
      val contentRoot = JupyterServerPathUtils.getContentRootForFile(module, file)?.let { NioPathUtil.toCanonicalPath(it) } ?: module.getBasePath()
      return JupyterRuntimeManagedServerInfo(
        runnerId = config.id,
        module = module,
        contentRoot = contentRoot,
        name = module.name
      )
    }
  }
}
