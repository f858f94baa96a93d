/*
 * Gives JupyterTrailingSpaceOptions only to files that BackedNotebookVirtualFile reports as
 * backed.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.fileEditor.TrailingSpacesOptionsProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class JupyterTrailingSpacesOptionsProvider : TrailingSpacesOptionsProvider {
  /**
   * takeIf returns null for any other file, so these options do not apply to it.
   */
  override fun getOptions(project: Project, file: VirtualFile): TrailingSpacesOptionsProvider.Options? =
    JupyterTrailingSpaceOptions.takeIf { BackedNotebookVirtualFile.isBacked(file) }
}
