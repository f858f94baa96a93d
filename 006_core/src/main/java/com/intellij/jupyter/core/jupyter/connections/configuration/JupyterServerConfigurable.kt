/*
 * Project settings page for Jupyter servers that creates one JupyterServerModuleConfigurable per
 * module. Its display name comes from the bundle, and it uses a fixed help topic id.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.application.options.ModuleAwareProjectConfigurable
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class JupyterServerConfigurable(project: Project)
  : ModuleAwareProjectConfigurable<JupyterServerModuleConfigurable>(project, JupyterBundle.message("Jupyter.servers.configurable.name"), "settings.configure_jupyter_server") {

  override fun createModuleConfigurable(module: Module): JupyterServerModuleConfigurable = JupyterServerModuleConfigurable(module)
}
