/*
 * In single-file mode, keeps an already loaded notebook model in step with a backed file whose
 * content is reloaded from disk. Before the reload, the model's JSON is refilled from the freshly
 * read file and listeners are notified, while a document flag marks those changes as ones to
 * ignore. After the reload the flag is removed, so it lasts for a single reload only.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.helper.jupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

class JupyterFileDocumentManagerListener : FileDocumentManagerListener {
  override fun beforeFileContentReload(file: VirtualFile, document: Document) {
    if (!BackedNotebookVirtualFile.isBacked(file) || !JupyterFileRegistry.useSingleFile) return
    val loadedNotebook = file.jupyterNotebookOrNull ?: return
    val newLoadedNotebook = JupyterFileUtils.readNotebook(file)

    // Refilling the existing node in place keeps the same notebook object attached to the file.
    loadedNotebook.json.removeAll()
    loadedNotebook.json.setAll<ObjectNode>(newLoadedNotebook.json)
    document.putUserData(JupyterSingleFileKeys.IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD, true)
    loadedNotebook.notifyNotebookChanged()
    loadedNotebook.allOutputsUpdated()
  }

  override fun fileContentReloaded(file: VirtualFile, document: Document) {
    document.removeUserData(JupyterSingleFileKeys.IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD)
  }
}
