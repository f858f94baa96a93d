/*
 * Defines a shared view of a virtual file backed by a parsed Jupyter notebook. Every factory in
 * the companion delegates to SingleFileBackedNotebookVirtualFile. Reading notebook throws through
 * checkNotNull when notebookOrNull is null, so callers that cannot be sure a notebook is loaded
 * should read notebookOrNull.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.core.impl.file.singleFile.SingleFileBackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

interface BackedNotebookVirtualFile {
  val file: VirtualFile
  val notebookOrNull: JupyterNotebook?

  val notebook: JupyterNotebook
    get() = checkNotNull(notebookOrNull) {
      "Notebook is not set up for ${file.path}"
    }
  val originFile: VirtualFile

  fun flush()

  fun registryDispose(disposable: Disposable)

  companion object {
    // Binds an already parsed notebook to the file, with its lifetime tied to the given
    // disposable.
    fun createWithNotebook(file: VirtualFile, notebook: JupyterNotebook, disposable: Disposable): BackedNotebookVirtualFile {
      return SingleFileBackedNotebookVirtualFile.create(file, notebook, disposable)
    }

    // Returns null rather than a backed file that has no notebook.
    fun getOrLoadForDisposable(file: VirtualFile, disposable: Disposable): BackedNotebookVirtualFile? {
      // No notebook is passed in, so the result counts only if notebookOrNull comes out non-null.
      val backedFile = SingleFileBackedNotebookVirtualFile.create(file, null, disposable)

      if(backedFile.notebookOrNull == null) {
        return null
      }

      return backedFile
    }

    @Deprecated("Use takeBackend instead")
    @ApiStatus.ScheduledForRemoval
    fun create(file: VirtualFile): BackedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(file)

    @JvmStatic
    fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(file)

    @JvmStatic
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? {
      // Checks isBacked before wrapping, so unbacked files give null instead of a wrapper.
      return if (isBacked(file)) takeBackend(file) else null
    }

    @Deprecated("Use takeIfBacked instead")
    @JvmStatic
    @ApiStatus.ScheduledForRemoval
    fun find(file: VirtualFile): BackedNotebookVirtualFile? = takeIfBacked(file)

    @JvmStatic
    fun isBacked(file: VirtualFile?): Boolean = SingleFileBackedNotebookVirtualFile.isBacked(file)
  }
}
