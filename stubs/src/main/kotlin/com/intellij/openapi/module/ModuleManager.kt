// Stand-in for the host's module manager: the modules of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.util.WeakHashMap

open class ModuleManager(val project: Project) {
  private val moduleList = mutableListOf<Module>()

  open val modules: Array<Module> get() = synchronized(moduleList) { moduleList.toTypedArray() }

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  /** Adds a module named after its module file [filePath] (the file is not written). */
  fun newModule(filePath: String, moduleTypeId: String): Module {
    val module = object : com.intellij.openapi.util.UserDataHolderBase(), Module {
      override fun getName(): String = java.io.File(filePath).name.removeSuffix(".iml")
      override fun getProject(): Project = this@ModuleManager.project
      override fun getModuleFilePath(): String = filePath
      override fun dispose() {}
    }
    synchronized(moduleList) { moduleList.add(module) }
    return module
  }

  companion object {
    private val managers = WeakHashMap<Project, ModuleManager>()
    @JvmStatic fun getInstance(project: Project): ModuleManager =
      synchronized(managers) { managers.getOrPut(project) { ModuleManager(project) } }
  }
}
