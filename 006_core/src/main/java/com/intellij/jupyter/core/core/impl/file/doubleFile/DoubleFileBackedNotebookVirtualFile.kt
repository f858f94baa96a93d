/*
 * Wraps a backed notebook virtual file and forwards notebook access, origin lookup and flushing to
 * it as a NotebookVirtualFile. The init check and the casts assume the wrapped file is already
 * backed. create builds one from a plain origin file and a parsed notebook. The disposal hooks do
 * nothing, so no disposable is tied to the file.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.NotebookVirtualFileSaveListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.TestOnly

@JvmInline
internal value class DoubleFileBackedNotebookVirtualFile(override val file: VirtualFile) : BackedNotebookVirtualFile {
  init {
    require(BackedNotebookVirtualFile.isBacked(file)) { "$file is not a backed notebook" }
  }

  /**
   * Reads go straight to the wrapped file, and assigning null throws through the !! instead of
   * clearing the notebook.
   */
  override var notebookOrNull: JupyterNotebook?
    get() = (file as NotebookVirtualFile).notebook
    set(value) {
      (file as NotebookVirtualFile).notebook = value!!
    }

  override val originFile: VirtualFile
    get() = (file as NotebookVirtualFile).originFile

  override fun flush() {
    (file as NotebookVirtualFile).flush()
  }

  /**
   * Nothing is registered, which matches the null fileDisposable below.
   */
  override fun registryDispose(disposable: Disposable) = Unit

  override val fileDisposable: Disposable? get() = null

  @TestOnly
  fun setSaveListener(listener: NotebookVirtualFileSaveListener?) {
    (file as NotebookVirtualFile).setSaveListener(listener)
  }

  companion object {
    fun create(file: VirtualFile, notebook: JupyterNotebook): BackedNotebookVirtualFile {
      // Rejects a file that is already backed, so a backed file is never wrapped inside another.
      require(!BackedNotebookVirtualFile.isBacked(file))
      return BackedNotebookVirtualFile.create(NotebookVirtualFile(file, notebook))
    }
  }
}
