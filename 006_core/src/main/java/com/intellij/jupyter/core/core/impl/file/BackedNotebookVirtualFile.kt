package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.core.impl.file.singleFile.SingleFileBackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.ApiStatus.ScheduledForRemoval

/**
 * Represents the backing file for Jupyter notebook.
 *
 * IMPORTANT: For some instances of [BackedNotebookVirtualFile] [notebook] is lazily loaded.
 * To access notebook, either use create functions with [disposable] parameter and so notebook is loaded eagerly, or
 * use [Disposable] parameter of all functions process notebook to keep it alive for the length of its usage.
 */
interface BackedNotebookVirtualFile {
  /**
   * File may change, so there is separation between backend file (which stores data)
   * and file which is displayed in editor.
   *
   * Use this file to work with notebookOrNull API, as only this file will have proper notebook.
   */
  val file: VirtualFile

  /**
   * May be null when the notebook was never loaded or its last holder was disposed; read it only
   * while a Disposable keeps it registered.
   */
  val notebookOrNull: JupyterNotebook?
  val notebook: JupyterNotebook
    get() = notebookOrNull ?: error("Notebook is not set up for ${file.path}")

  /**
   * Original file.
   */
  val originFile: VirtualFile

  /**
   * Unlike notebook, which throws with the file path when nothing is loaded.
   */
  fun flush()
  fun registryDispose(disposable: Disposable) : Unit
  val fileDisposable : Disposable?

  companion object {
    fun createWithNotebook(file: VirtualFile, notebook: JupyterNotebook, disposable: Disposable): BackedNotebookVirtualFile {
      return SingleFileBackedNotebookVirtualFile.create(file, notebook, disposable)
    }

    fun getOrLoadForDisposable(file: VirtualFile, disposable: Disposable): BackedNotebookVirtualFile? {
      // Returns null rather than a file with no notebook, so callers can rely on notebookOrNull
      // being set.
      return SingleFileBackedNotebookVirtualFile.create(file, null, disposable).takeIf { it.notebookOrNull != null }
    }

    @Deprecated("Use takeBackend instead", ReplaceWith("takeBackend(file)"))
    @ScheduledForRemoval
    fun create(file: VirtualFile): BackedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(file)

    @JvmStatic
    fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(file)
    @JvmStatic
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? = if (isBacked(file)) takeBackend(file) else null

    @Deprecated("Use takeIfBacked instead", ReplaceWith("takeIfBacked(file)"))
    @ScheduledForRemoval
    @JvmStatic
    fun find(file: VirtualFile): BackedNotebookVirtualFile? = takeIfBacked(file)
    @JvmStatic
    fun isBacked(file: VirtualFile?) = SingleFileBackedNotebookVirtualFile.isBacked(file)
  }
}
