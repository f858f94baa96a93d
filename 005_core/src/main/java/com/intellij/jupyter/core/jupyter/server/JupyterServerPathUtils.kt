/*
 * Finds which module content root a file lies under, and the file's path relative to that root or
 * to a fallback base directory.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.core.impl.project.baseDir
import com.intellij.jupyter.core.core.impl.project.getRootManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path
import kotlin.io.path.relativeToOrNull

object JupyterServerPathUtils {
  fun getContentRootForFile(module: Module, file: VirtualFile?): Path? {
    val contentRoots = module.getRootManager().contentRoots
    // With exactly one root, null is returned so callers use the module base path instead.
    if (contentRoots.size == 1) return null

    if (file == null) return null

    val contentRootsPath = contentRoots.mapNotNull { it.toNioPathOrNull() }
    val filePath = file.toNioPathOrNull() ?: return null
    // Path.startsWith compares whole name elements, so /a/bc is not under /a/b; with nested roots,
    // the first listed match wins.
    return contentRootsPath
      .firstOrNull { filePath.startsWith(it) }
      ?.toAbsolutePath()
  }

  fun getRelativePathFromModule(module: Module, file: VirtualFile): Path? {
    // Fallback order is matching content root, then module base dir, then project base dir.
    val cr = getContentRootForFile(module, file)
             ?: module.baseDir?.toNioPathOrNull()
             ?: module.project.baseDir?.toNioPathOrNull()
             ?: return null
    val fileName = file.toNioPathOrNull() ?: return null
    // Yields null when the file cannot be made relative to the chosen root.
    return fileName.relativeToOrNull(cr)
  }
}
