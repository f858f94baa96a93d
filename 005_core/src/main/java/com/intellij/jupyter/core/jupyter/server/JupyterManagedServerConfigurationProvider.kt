/*
 * Resolves which managed Jupyter server a module, and optionally one of its files, should use.
 * Registered extension providers are asked first, in list order, and the first non-null answer is
 * returned unchanged. Otherwise the info is built from the file's connection config and a server
 * root. The root is the canonical content root containing the file, or else the module base path.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.helper.basePath
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VirtualFile

interface JupyterManagedServerConfigurationProvider {
  fun getJupyterManagedServerConfiguration(module: Module, file: VirtualFile?): JupyterRuntimeManagedServerInfo?

  companion object {
    val EP_NAME = ExtensionPointName.create<JupyterManagedServerConfigurationProvider>(
      "com.intellij.jupyter.core.jupyterManagedServerConfigurationProvider")

    fun getJupyterManagedServerConfiguration(module: Module, file: VirtualFile? = null): JupyterRuntimeManagedServerInfo {
      EP_NAME.extensionList.forEach { provider ->
        val options = provider.getJupyterManagedServerConfiguration(module, file)
        // The first non-null result returns at once, so extension order decides precedence.
        if (options != null) return options
      }

      // A config that is not a managed-server config fails the safe cast and falls back to
      // DEFAULT.
      val config = (JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, module.project) as? JupyterManagedServerConfig)
                   ?: JupyterManagedServerConfig.DEFAULT

      // The lookup yields null for single-root modules, a null file or no matching root, so all of
      // these use module.basePath.
      val serverRootPath = JupyterServerPathUtils.getContentRootForFile(module, file)?.let { NioPathUtil.toCanonicalPath(it) }
                           ?: module.basePath
      return JupyterRuntimeManagedServerInfo(config.id, module, serverRootPath, module.name)
    }
  }

}
