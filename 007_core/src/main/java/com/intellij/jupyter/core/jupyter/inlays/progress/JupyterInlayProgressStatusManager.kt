/*
 * Tracks the run-progress status of each cell in a notebook file, such as queued, running or
 * finished. One manager is created lazily per notebook file and stored as user data on the
 * underlying file, so editors and callers holding the same file share it. The stored entry is
 * removed when the file's disposable is disposed, and the next lookup then creates a fresh
 * manager. The output checks go through the project's current runtime session and report false
 * when there is no project, file or session.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.util.UserDataHolderEx

interface JupyterInlayProgressStatusManager {
  val lastExecutingCell: NotebookIntervalPointer?
  val lastExecutingStatus: ProgressStatus?
  fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean
  fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus?
  fun getProgressStatus(cellOrdinal: Int): ProgressStatus?
  val queued: List<NotebookIntervalPointer>

  companion object {
    // The key is named after the interface's class name and is read from the underlying file, not
    // from the notebook wrapper.
    private val KEY = Key.create<JupyterInlayProgressStatusManager>(JupyterInlayProgressStatusManager::class.java.name)

    // Returns without doing anything when the editor has no notebook file or no project; otherwise
    // it makes sure a manager exists.
    fun install(editor: EditorImpl) {
      val notebookVirtualFile = editor.getNotebookFileOrNull() ?: return
      val project = editor.project ?: return
      getInstance(project, notebookVirtualFile)
    }

    val Editor.jupyterRuntimeInfo: JupyterInlayProgressStatusManager?
      get() = getNotebookFileOrNull()?.file?.getUserData(KEY)

    val BackedNotebookVirtualFile.jupyterRuntimeInfo: JupyterInlayProgressStatusManager?
      get() = file.getUserData(KEY)

    @JvmStatic
    fun getInstance(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterInlayProgressStatusManager {
      // This cast assumes the underlying file implements UserDataHolderEx, which the atomic put at
      // the end of this method needs.
      val userDataHolderEx = notebookVirtualFile.file as UserDataHolderEx
      userDataHolderEx.getUserData(KEY)?.let {
        return it
      }

      // A notebook file without a disposable fails here, because the manager's lifetime is tied to
      // it.
      val fileDisposable = notebookVirtualFile.fileDisposable ?: error("File disposable should be not null")
      val progressManager = JupyterInlayProgressStatusManagerImpl(project, notebookVirtualFile)
      Disposer.register(fileDisposable, progressManager)
      // Clearing the key on disposal stops later calls from returning a manager that has already
      // been disposed.
      Disposer.register(fileDisposable) {
        notebookVirtualFile.file.removeUserData(KEY)
      }
      // If another caller stored a manager first, that stored instance is returned instead of the
      // one just built, so all callers share a single manager.
      return userDataHolderEx.putUserDataIfAbsent(KEY, progressManager)
    }

    fun hasOutputInCurrentSession(
      project: Project,
      notebookVirtualFile: BackedNotebookVirtualFile,
      cellPointer: NotebookIntervalPointer,
    ): Boolean {
      // Returns false when the project is disposed or the file has no runtime session.
      if (project.isDisposed) return false
      val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return false
      return getInstance(project, notebookVirtualFile).hasOutput(cellPointer, session)
    }

    fun hasOutputInCurrentSession(editor: Editor, cellPointer: NotebookIntervalPointer): Boolean {
      val project = editor.project ?: return false
      // The notebook file is looked up under a read action.
      val file = runReadAction { editor.getNotebookFileOrNull() } ?: return false
      return hasOutputInCurrentSession(project, file, cellPointer)
    }
  }
}
