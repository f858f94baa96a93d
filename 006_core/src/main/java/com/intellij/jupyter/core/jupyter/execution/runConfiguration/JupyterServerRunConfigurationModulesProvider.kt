/*
 * Collects the modules of every registered provider for a project into one list. Provider order is
 * kept and duplicates are not removed.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface JupyterServerRunConfigurationModulesProvider {

  fun getModules(project: Project): Collection<Module>

  companion object {
    val EP: ExtensionPointName<JupyterServerRunConfigurationModulesProvider> = ExtensionPointName.create("com.intellij.jupyter.core.jupyterServerRunConfigurationModulesProvider")

    // The result is empty when no provider is registered.
    fun getModules(project: Project): Collection<Module> =
      EP.extensionList.flatMapTo(ArrayList()) { it.getModules(project) }
  }
}
