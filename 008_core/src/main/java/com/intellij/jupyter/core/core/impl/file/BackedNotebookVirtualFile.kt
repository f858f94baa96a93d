package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.core.impl.file.singleFile.SingleFileBackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.vfs.VirtualFile

import org.jetbrains.annotations.ApiStatus

/**
 * [BackedNotebookVirtualFile] is a basic interface for notebook's backend.
 * The implementation in use is
 * [com.intellij.jupyter.core.core.impl.file.singleFile.SingleFileBackedNotebookVirtualFile].
 *
 * A backend file is responsible for being a file actually located in the VFS.
 */
interface BackedNotebookVirtualFile {

  /** Original notebook from the VFS. */
  val file: VirtualFile

  /** Nullable notebook structure. */
  var notebookOrNull: JupyterNotebook?

  /**
   * A Non-Nullable notebook structure.
   * @throws IllegalStateException if the structure is not set up.
   */
  val notebook: JupyterNotebook get() = notebookOrNull ?: error("Notebook is not set up for ${file.path}")

  /** Origin file from the VFS. */
  val originFile: VirtualFile

  /** Flush the current [notebook] with a file content. */
  fun flush()

  /**
   * Every factory here delegates to SingleFileBackedNotebookVirtualFile, so switching the backend
   * type means changing only these bodies.
   */
  companion object {

    /**
     * Extract the backend from the [file].
     * Note, that the backend is not equals to the file.
     * Backend is a responsible virtual file for performing actions on the file,
     * such as [notebook] loading and saving.
     *
     * **If you are not sure, that the [file] is backed, use [takeIfBacked] directly.**
     *
     * @return the [BackedNotebookVirtualFile] - backend for a [VirtualFile].
     */
    @JvmStatic
    fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile {
      // A new wrapper is built on each call, so two calls for the same file give two distinct
      // backends; do not compare them by identity.
      return SingleFileBackedNotebookVirtualFile(file)
    }

    /**
     * Extract the backend for a [file] or return `null`.
     * If there is no backend for the file, then `null` would be returned instead.
     * If nevertheless you would like to consider the backend as not null value,
     * use [takeBackend] directly.
     *
     * @return the file backend (if any).
     */
    @JvmStatic
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? {
      // The backed check comes first because takeBackend wraps any file without checking it.
      if (isBacked(file)) {
        return takeBackend(file)
      }
      return null
    }

    @JvmStatic
    @Deprecated("Use takeIfBacked instead", ReplaceWith("takeIfBacked(file)"))
    @ApiStatus.ScheduledForRemoval
    fun find(file: VirtualFile): BackedNotebookVirtualFile? {
      return takeIfBacked(file)
    }

    /**
     * Determine if there is a backend for a [file] or not.
     */
    @JvmStatic
    fun isBacked(file: VirtualFile?): Boolean {
      return SingleFileBackedNotebookVirtualFile.isBacked(file)
    }

    // The given notebook is attached to the new backend, so no parse of the file content is needed
    // afterwards.
    fun createWithNotebook(file: VirtualFile, notebook: JupyterNotebook): BackedNotebookVirtualFile {
      return SingleFileBackedNotebookVirtualFile.create(file, notebook)
    }

    // Unlike its name, this does not create a notebook; it only wraps the file like takeBackend.
    @Deprecated("Use takeBackend instead", ReplaceWith("takeBackend(file)"))
    @ApiStatus.ScheduledForRemoval
    fun create(file: VirtualFile):  BackedNotebookVirtualFile {
      return takeBackend(file)
    }
  }
}
