/*
 * Adds VirtualFile extensions that unwrap a BackedNotebookVirtualFile to its origin file or cached
 * notebook. When no notebook is cached, they read it from disk through JupyterFileUtils. The file
 * also works out a path relative to the project's guessed root.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path

internal val VirtualFile.jupyterNotebookOrNull: JupyterNotebook?
  get() = BackedNotebookVirtualFile.takeIfBacked(this)?.notebookOrNull

val VirtualFile.originalVirtualFile: VirtualFile
  get() = BackedNotebookVirtualFile.takeIfBacked(this)?.originFile ?: this

internal val VirtualFile.getOrReadJupyterNotebook: JupyterNotebook
  get() {
    val backedFile = BackedNotebookVirtualFile.takeIfBacked(this)
    // The fallback reads the file itself, and readNotebook throws IOException when parsing fails.
    return backedFile?.notebookOrNull ?: JupyterFileUtils.readNotebook(this)
  }

val VirtualFile.getOrReadJsonText: String
  get() {
    val notebook = getOrReadJupyterNotebook
    val json = notebook.json
    // The result is the notebook's current JSON tree, pretty-printed, not the raw bytes on disk.
    return json.toPrettyString()
  }

fun VirtualFile.getRelativePathFromProjectRoot(project: Project): Path? {
  val projectRoot = ProjectUtil.guessProjectDir(project)
  if (projectRoot == null) {
    // When no project root can be guessed, the file's full NIO path is returned instead of a
    // relative one.
    return toNioPathOrNull()
  }

  // Gives null when the file does not lie under the project root.
  return VfsUtilCore.getRelativePath(this, projectRoot)?.toNioPathOrNull()
}
