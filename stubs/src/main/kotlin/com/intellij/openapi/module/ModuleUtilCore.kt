// Stand-in for the host's module helpers: finds the module whose content roots hold a file.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtilCore {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules.firstOrNull { module ->
      ModuleRootManager.getInstance(module).contentRoots.any { root -> file.path.startsWith(root.path) }
    }
}
