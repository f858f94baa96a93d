// Stand-in for the host's module manager: the modules of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.util.WeakHashMap

open class ModuleManager(val project: Project) {
  private val moduleList = mutableListOf<Module>()

  open val modules: Array<Module> get() = synchronized(moduleList) { moduleList.toTypedArray() }

  companion object {
    private val managers = WeakHashMap<Project, ModuleManager>()
    @JvmStatic fun getInstance(project: Project): ModuleManager =
      synchronized(managers) { managers.getOrPut(project) { ModuleManager(project) } }
  }
}
