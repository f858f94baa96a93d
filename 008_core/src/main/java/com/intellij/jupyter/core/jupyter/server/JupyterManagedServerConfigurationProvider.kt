/*
 * Picks the managed Jupyter server setup for a module and, optionally, a file. Registered
 * extensions are asked first, and the first non-null answer wins. When none answers, a setup is
 * built from the connection settings for the file, or the project default. Its working directory
 * is a path merged from the module's content roots, or the module base path when that merge gives
 * nothing.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.core.impl.project.getBasePath
import com.intellij.jupyter.core.core.impl.project.getRootManager
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.io.toCanonicalPath
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull

/**
 * Allows to specify a Jupyter configuration specific for a given module or virtual file.
 */
interface JupyterManagedServerConfigurationProvider {
  /**
   * Returns null when this provider has no configuration for the module or file, so the next
   * provider is tried.
   */
  fun getJupyterManagedServerConfiguration(module: Module, file: VirtualFile?): JupyterRuntimeManagedServerInfo?

  companion object {
    val EP_NAME: ExtensionPointName<JupyterManagedServerConfigurationProvider> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyterManagedServerConfigurationProvider")

    // The settings entry is used only when it is a JupyterManagedServerConfig; otherwise
    // JupyterManagedServerConfig.DEFAULT supplies the id, and the module name becomes the name.
    fun getJupyterManagedServerConfiguration(module: Module, file: VirtualFile? = null): JupyterRuntimeManagedServerInfo =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getJupyterManagedServerConfiguration(module, file) }
      ?: JupyterRuntimeManagedServerInfo(
        (JupyterConnectionSettingsManager.getInstance().getConfigForVirtualFileOrDefault(file, module.project) as? JupyterManagedServerConfig
         ?: JupyterManagedServerConfig.DEFAULT).id,
        module,
        getContentMergedPath(module) ?: getBasePath(module),
        module.name)

    // Needs at least two content roots that map to local paths. Each reduce step resolves the next
    // root against the result so far and keeps the parent. The result counts only with two or more
    // name elements, and is then made absolute and canonical.
    private fun getContentMergedPath(module: Module): String? =
      getRootManager(module).contentRoots.mapNotNull { it.toNioPathOrNull() }.takeIf { it.size >= 2 }?.reduce { acc, value ->
        acc.resolve(value).parent
      }?.takeIf { it.nameCount >= 2 }?.toAbsolutePath()?.toCanonicalPath()
  }
}
