/*
 * Wraps a notebook file so its model lives in JupyterFileModelCache, keyed by the file. create
 * fills or refills that model and ties its lifetime to a disposable; the properties read the cache
 * on each access, so the wrapper holds no state beyond the file.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile

@JvmInline
value class SingleFileBackedNotebookVirtualFile internal constructor(override val file: VirtualFile) : BackedNotebookVirtualFile {
  companion object {
    fun create(virtualFile: VirtualFile, forceNotebook: JupyterNotebook?, disposable: Disposable): SingleFileBackedNotebookVirtualFile {
      val backedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(virtualFile)
      // An existing model is refilled in place so references held by open editors stay valid.
      val oldNotebook = JupyterFileModelCache.getForFile(virtualFile)
      // A forced notebook wins over the file's content; an unreadable file throws
      // IllegalStateException.
      val notebook = forceNotebook ?: JupyterFileUtils.readNotebookOrNull(virtualFile) ?: error("Cannot read notebook ${virtualFile.path}")
      if (oldNotebook != null) oldNotebook.json.removeAll().setAll<JsonNode>(notebook.json)
      else JupyterFileModelCache.putCacheForFile(virtualFile, notebook)
      // Must follow storing the model, since registration logs a warning and counts nothing when
      // no model is loaded.
      backedNotebookVirtualFile.registryDispose(disposable)
      return backedNotebookVirtualFile
    }

    /**
     * Decided by file type alone; a null file gives false.
     */
    fun isBacked(file: VirtualFile?) = file?.fileType is JupyterFileType
  }

  override val notebookOrNull: JupyterNotebook?
    get() = JupyterFileModelCache.getForFile(file)

  /** Lives while the model is in use, as JupyterFileModelCache counts it. */
  override val fileDisposable: Disposable?
    get() = JupyterFileModelCache.getDisposable(this)

  override val originFile: VirtualFile
    get() = file

  /**
   * Does nothing; the document is saved through JupyterFileModelCache when the last registered use
   * is disposed.
   */
  override fun flush() {
  }

  override fun registryDispose(disposable: Disposable) {
    JupyterFileModelCache.registryForDisposable(this, disposable)
  }
}
