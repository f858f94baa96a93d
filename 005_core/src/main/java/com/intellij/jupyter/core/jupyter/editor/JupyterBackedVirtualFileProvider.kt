/*
 * Replaces a virtual file with the notebook file stored in its user data under
 * NOTEBOOK_VIRTUAL_FILE_KEY, returning null when nothing is stored there.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.helper.NOTEBOOK_VIRTUAL_FILE_KEY
import com.intellij.notebook.editor.BackedVirtualFileProvider
import com.intellij.openapi.vfs.VirtualFile

class JupyterBackedVirtualFileProvider : BackedVirtualFileProvider {
  override fun getReplacedVirtualFile(originalFile: VirtualFile): VirtualFile? {
    val notebookVirtualFile = originalFile.getUserData(NOTEBOOK_VIRTUAL_FILE_KEY)
    return notebookVirtualFile?.file
  }
}
