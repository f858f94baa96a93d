// Stand-in for the host's project settings page that shows one module settings page per module.
package com.intellij.application.options

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

abstract class ModuleAwareProjectConfigurable<T : Any>(
  val project: Project,
  val displayName: String,
  val helpTopic: String?,
) {
  private val moduleConfigurables = mutableMapOf<Module, T>()

  protected abstract fun createModuleConfigurable(module: Module): T

  /** The settings page of each module of the project, created on first use. */
  fun getModuleConfigurables(): Map<Module, T> =
    ModuleManager.getInstance(project).modules.associateWith { moduleConfigurables.getOrPut(it) { createModuleConfigurable(it) } }
}
