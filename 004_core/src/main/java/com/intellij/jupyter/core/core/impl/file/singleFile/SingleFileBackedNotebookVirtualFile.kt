/*
 * Wraps a Jupyter-typed VirtualFile as a notebook whose parsed model is held in
 * JupyterFileModelCache, not in the wrapper itself. create builds the wrapper, loads the notebook
 * into the cache (passing forceNotebook along), then registers the given Disposable with the
 * cache. getNotebookOrNull and getFileDisposable later read back from that cache, so they depend
 * on create having run first.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile

// This is only jupyter file type
@JvmInline
value class SingleFileBackedNotebookVirtualFile(override val file: VirtualFile) : BackedNotebookVirtualFile {
  companion object {
    fun create(virtualFile: VirtualFile, forceNotebook: JupyterNotebook?, disposable: Disposable): SingleFileBackedNotebookVirtualFile {
      val backedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(virtualFile)
      // Loading happens before the disposable is registered, and a non-null forceNotebook is
      // handed to the cache together with the wrapper.
      JupyterFileModelCache.loadNotebook(backedNotebookVirtualFile, forceNotebook)
      backedNotebookVirtualFile.registryDispose(disposable)

      return backedNotebookVirtualFile
    }

    /**
     * Returns false for a null file, because the safe call yields null and null is not a
     * JupyterFileType.
     */
    fun isBacked(file: VirtualFile?): Boolean {
      return file?.fileType is JupyterFileType
    }
  }

  override fun getNotebookOrNull(): JupyterNotebook? {
    // Looked up by the underlying file rather than by this wrapper, and the result may be null.
    return JupyterFileModelCache.getForFile(file)
  }

  override fun getOriginFile(): VirtualFile {
    return file
  }

  override fun getFileDisposable(): Disposable? {
    return JupyterFileModelCache.getDisposable(this)
  }

  override fun flush() {
    // There is nothing to do - no external data - all data clear and discard from memory
  }

  override fun registryDispose(disposable: Disposable) {
    return JupyterFileModelCache.registryForDisposable(this, disposable)
  }

  override fun toString(): String {
    return file.path
  }
}
