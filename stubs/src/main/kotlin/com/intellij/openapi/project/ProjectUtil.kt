// Stand-in for the host's project helpers (ProjectUtil and the project's top-level accessors).
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager

object ProjectUtil {
  @JvmStatic fun getRootManager(module: Module): ModuleRootManager = ModuleRootManager.getInstance(module)
  @JvmStatic fun guessProjectForFile(file: com.intellij.openapi.vfs.VirtualFile?): Project? = ProjectLocator.getInstance().guessProjectForFile(file)
  @JvmStatic fun guessProjectDir(project: Project): com.intellij.openapi.vfs.VirtualFile? =
    project.basePath?.let { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(it) }
}

val Project.modules: Array<Module> get() = ModuleManager.getInstance(this).modules
