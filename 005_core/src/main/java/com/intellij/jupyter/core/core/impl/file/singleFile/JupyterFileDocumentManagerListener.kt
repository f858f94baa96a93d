/*
 * Keeps a cached notebook model in step with its file when the IDE reloads the file's document
 * from disk. Before the reload the model is refilled from the file's new content and the document
 * is flagged with IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD; after the reload the flag is cleared and
 * all outputs are announced as updated.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile

class JupyterFileDocumentManagerListener : FileDocumentManagerListener {

  override fun beforeFileContentReload(file: VirtualFile, document: Document) {
    if (!BackedNotebookVirtualFile.isBacked(file)) return
    val notebook = file.getJupyterNotebookOrNull() ?: return
    val newLoaded = JupyterFileUtils.readNotebookOrNull(file) ?: return
    // Refilled in place, so holders of this model see the new content; if any earlier check fails,
    // nothing changes and no flag is set.
    notebook.json.removeAll()
    notebook.json.setAll(newLoaded.json)
    document.putUserData(JupyterSingleFileKeys.IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD, true)
    notebook.notifyNotebookChanged()
  }
  override fun fileContentReloaded(file: VirtualFile, document: Document) {
    document.removeUserData(JupyterSingleFileKeys.IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD)
    val notebook = file.getJupyterNotebookOrNull() ?: return
    notebook.allOutputsUpdated()
  }

}
