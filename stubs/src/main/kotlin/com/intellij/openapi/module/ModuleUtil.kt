// Stand-in for the host's module helpers (those of ModuleUtilCore).
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtil {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? = ModuleUtilCore.findModuleForFile(file, project)

  /** The module of the element's file, or null when the element has no file on disk. */
  @JvmStatic fun findModuleForPsiElement(element: com.intellij.psi.PsiElement): Module? =
    element.containingFile?.virtualFile?.let { ModuleUtilCore.findModuleForFile(it, element.project) }
}
