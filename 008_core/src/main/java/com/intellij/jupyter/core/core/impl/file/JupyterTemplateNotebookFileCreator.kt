/*
 * Extension point for filling a new notebook file with template content; the companion delegates
 * to the first registered extension and does nothing when none is registered.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

interface JupyterTemplateNotebookFileCreator {
  fun setTemplateContent(file: VirtualFile)

  companion object {
    val EP = ExtensionPointName.create<JupyterTemplateNotebookFileCreator>("com.intellij.jupyter.core.jupyterTemplateNotebookFileCreator")

    fun setTemplateContent(file: VirtualFile) {
      EP.extensionList.firstOrNull()?.setTemplateContent(file)
    }
  }
}
