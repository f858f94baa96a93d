/*
 * Picks the module in which a Jupyter server for a file should run. It tries the module that
 * contains the file, then the module whose directory equals the project base path, then the first
 * module. It returns null when the project has no modules.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.core.impl.project.modules
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun getModuleToRunJupyterServer(project: Project, file: VirtualFile): Module? {
  val module = ModuleUtilCore.findModuleForFile(file, project)
  if (module != null)
    return module

  val modules = project.modules
  // Example: a module file at /p/.idea/p.iml gives the path /p, which matches a basePath of /p.
  return modules.find { it.getModulePath() == project.basePath } ?: modules.firstOrNull()
}

fun getModuleToRunJupyterServerOrThrow(project: Project, file: VirtualFile): Module? {
  return getModuleToRunJupyterServer(project, file)
}


/**
 * The module file's parent directory is used, or the directory above it when that parent is the
 * store folder, with separators made system-independent.
 */
private fun Module.getModulePath(): String? {
  var dir: File? = File(moduleFilePath).parentFile
  if (dir?.name == Project.DIRECTORY_STORE_FOLDER) {
    dir = dir.parentFile
  }
  return dir?.path?.let { FileUtil.toSystemIndependentName(it) }
}
