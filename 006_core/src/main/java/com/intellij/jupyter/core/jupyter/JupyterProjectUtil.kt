/*
 * Chooses the module that should host a Jupyter server for a given file, inside a read action. It
 * uses the module owning the file, else the module whose directory equals the project base path,
 * else the first module, else null. getModulePath supplies each module's directory for that
 * comparison.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.core.impl.project.getModules
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun Project.isMultipleModuleProject(): Boolean {
  return ModuleManager.getInstance(this).modules.size > 1
}

fun getModuleToRunJupyterServer(project: Project, file: VirtualFile): Module? {
  return runReadAction {
    ModuleUtilCore.findModuleForFile(file, project) ?: project.getModules().let { modules ->
      modules.firstOrNull { getModulePath(it) == project.basePath } ?: modules.firstOrNull()
    }
  }
}

/**
 * Delegates without change, so a null result reaches the caller as is.
 */
fun getModuleToRunJupyterServerOrThrow(project: Project, file: VirtualFile): Module? {
  return getModuleToRunJupyterServer(project, file)
}

/**
 * Returns the module file's directory in system-independent form so it can match project.basePath;
 * for example /p/.idea/m.iml gives /p, and /p/sub/m.iml gives /p/sub.
 */
private fun getModulePath(module: Module): String? {
  val moduleIml = File(module.moduleFilePath)
  return moduleIml.parentFile?.let {
    // A module file stored inside .idea belongs to the directory above it
    if (it.name == ".idea") it.parentFile else it
  }?.let { FileUtil.toSystemIndependentName(it.path) }
}
