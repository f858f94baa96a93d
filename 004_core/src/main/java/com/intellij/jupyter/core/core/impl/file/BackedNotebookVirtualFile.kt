/*
 * Describes a virtual file that carries a parsed Jupyter notebook model, with companion factories
 * that all build SingleFileBackedNotebookVirtualFile instances. takeIfBacked checks isBacked
 * before wrapping, while takeBackend wraps without checking. getOrLoadForDisposable and
 * createWithNotebook hand a caller's Disposable to the factory along with an optional or explicit
 * notebook.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.core.impl.file.singleFile.SingleFileBackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile

interface BackedNotebookVirtualFile {
  val file: VirtualFile
  val notebookOrNull: JupyterNotebook?
  val notebook: JupyterNotebook
    get() = notebookOrNull ?: error("Notebook is not set up for ${file.path}")
  val originFile: VirtualFile

  fun flush()
  fun registryDispose(disposable: Disposable)
  val fileDisposable: Disposable?

  companion object {
    @JvmStatic
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? {
      // Files that isBacked rejects give null, so callers get a wrapper only for backed files.
      if (!isBacked(file)) return null

      return takeBackend(file)
    }

    @JvmStatic
    fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(file)

    fun getOrLoadForDisposable(file: VirtualFile, disposable: Disposable): BackedNotebookVirtualFile? {
      val virtualFile = SingleFileBackedNotebookVirtualFile.create(file, null, disposable)
      // A wrapper whose model is still null after creation is discarded, and the caller gets null
      // instead.
      virtualFile.notebookOrNull ?: return null
      return virtualFile
    }

    fun createWithNotebook(
      file: VirtualFile,
      notebook: JupyterNotebook,
      disposable: Disposable,
    ): BackedNotebookVirtualFile {
      return SingleFileBackedNotebookVirtualFile.create(file, notebook, disposable)
    }

    @JvmStatic
    fun isBacked(file: VirtualFile?): Boolean = SingleFileBackedNotebookVirtualFile.isBacked(file)
  }
}
