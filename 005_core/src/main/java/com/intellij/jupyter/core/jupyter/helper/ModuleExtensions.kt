package com.intellij.jupyter.core.jupyter.helper

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

val Project.modules: Array<Module> get() = ModuleManager.getInstance(this).modules

val Module.rootManager: ModuleRootManager get() = ModuleRootManager.getInstance(this)

val Module.baseDir: VirtualFile?
    get() {
        /**
         * [baseDir] is taken from the first content-root. But if the module has multiple content roots
         * this is not entirely reliable. So the content-root containing [moduleFile] is preferred; if none contains it
         * or there's no [moduleFile] it falls back to the first content-root.
         */
        val rootManager = rootManager
        val contentRoots = rootManager.contentRoots
        // A root counts only if it strictly contains the module file; when more than one does, the
        // first in content-root order wins.
        return moduleFile?.let { virtualFile ->
            if (contentRoots.any { VfsUtil.isAncestor(it, virtualFile, true) }) {
                contentRoots.first { VfsUtil.isAncestor(it, virtualFile, true) }
            } else {
                // Falls back when the module file lies outside every content root; an empty root
                // list gives null.
                contentRoots.firstOrNull()
            }

        } ?: contentRoots.firstOrNull()
    }

/**
 * Null whenever baseDir is null, which includes a module with no content roots.
 */
val Module.basePath: String? get() = baseDir?.path
