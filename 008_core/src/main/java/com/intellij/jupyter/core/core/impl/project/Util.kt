/*
 * Extension helpers reach a project's modules and a module's root manager, and derive a module's
 * base directory and path from its content roots.
 */
package com.intellij.jupyter.core.core.impl.project

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

val Project.modules: Array<com.intellij.openapi.module.Module> get() = ModuleManager.getInstance(this).modules

fun com.intellij.openapi.module.Module.getRootManager(): ModuleRootManager = ModuleRootManager.getInstance(this)

@Suppress("DEPRECATION")
val com.intellij.openapi.module.Module.baseDir: VirtualFile?
  get() {
    val roots = getRootManager().contentRoots
    val module = moduleFile ?: return roots.firstOrNull()
    // Prefers a content root strictly containing the module file; otherwise the first root, or
    // null when there are no roots.
    return roots.firstOrNull { VfsUtil.isAncestor(it, module, true) } ?: roots.firstOrNull()
  }

val com.intellij.openapi.module.Module.basePath: String? get() = baseDir?.path
