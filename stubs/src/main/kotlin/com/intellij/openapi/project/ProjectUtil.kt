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

/** The folder of the project's own data under the host's system folder (idea.system.path, else the temp folder). */
fun getProjectDataPathRoot(project: Project): java.nio.file.Path =
  java.nio.file.Path.of(System.getProperty("idea.system.path", System.getProperty("java.io.tmpdir")), "projects", project.name)

val Project.modules: Array<Module> get() = ModuleManager.getInstance(this).modules
