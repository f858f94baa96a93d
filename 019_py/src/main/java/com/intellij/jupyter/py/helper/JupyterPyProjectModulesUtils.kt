/*
 * Chooses the module that should serve a file, trying in order the file's own module, a module
 * rooted at the project base path, any module, preferring those with a Python SDK; getModulePath
 * turns a module file path into the module's directory for that comparison.
 */
package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.jupyter.helper.modules
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.toCanonicalPath
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.getPythonSdk
import java.nio.file.Paths
import kotlin.io.path.name

object JupyterPyProjectModulesUtils {

  fun getSuitableModule(project: Project, file: VirtualFile): Module? {
    val fileModule = ModuleUtilCore.findModuleForFile(file, project)
    if (fileModule?.getPythonSdk() != null) {
      return fileModule
    }

    val projectModules = project.modules

    // Paths are compared as strings, so a base path in another form than the canonical one does
    // not match.
    val projectRootModule = projectModules.firstOrNull {
      it.getPythonSdk() != null && getModulePath(it) == project.basePath
    }
    if (projectRootModule != null) {
      return projectRootModule
    }

    val firstModuleWithSdk = projectModules.firstOrNull { it.getPythonSdk() != null }
    if (firstModuleWithSdk != null) {
      return firstModuleWithSdk
    }

    // Last resort: any module, even one without an SDK; null only when the project has no modules.
    return projectModules.firstOrNull()
  }

  private fun getModulePath(module: Module): String? {
    val moduleFilePath = module.moduleFilePath
    val path = Paths.get(moduleFilePath)
    // Example: /p/.idea/m.iml gives /p, while /p/sub/m.iml gives /p/sub.
    val moduleDirectory = path.parent
    // A module file kept in ".idea" belongs to the directory that contains ".idea"
    return if (moduleDirectory?.name == ".idea") path.parent.parent?.toCanonicalPath() else moduleDirectory?.toCanonicalPath()
  }
}
