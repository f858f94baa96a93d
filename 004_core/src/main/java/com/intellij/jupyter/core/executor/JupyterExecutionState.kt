/*
 * Describes the per-notebook view of cell execution progress and output. The companion keeps one
 * instance per backing file in that file's user data under KEY. It creates the instance lazily and
 * ties it to the file's disposable. When that disposable is disposed, the state is disposed and
 * KEY is removed, so a later getInstance builds a fresh one. The extension properties only read
 * what is stored. hasOutputInCurrentSession asks the state only after it finds a live session.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.info.JupyterExecutionStateImpl
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.util.UserDataHolderEx
import kotlin.jvm.JvmStatic

interface JupyterExecutionState {

  fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean

  val lastExecutingCell: NotebookIntervalPointer?

  val lastExecutingStatus: ProgressStatus?

  fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus?

  fun getProgressStatus(cellOrdinal: Int): ProgressStatus?

  val queued: List<NotebookIntervalPointer>

  companion object {
    private val KEY: Key<JupyterExecutionState> = Key.create(JupyterExecutionState::class.java.name)

    // Only makes sure the state exists for the editor's notebook; it does nothing for non-notebook
    // editors or editors without a project.
    fun install(editor: EditorImpl) {
      val file = editor.notebookFileOrNull ?: return
      val project = editor.project ?: return
      getInstance(project, file)
    }

    // Returns null when no state has been created yet; unlike getInstance, it never creates one.
    val Editor.jupyterExecutionState: JupyterExecutionState? get() = notebookFileOrNull?.jupyterExecutionState
    val BackedNotebookVirtualFile.jupyterExecutionState: JupyterExecutionState? get() = file.getUserData(KEY)

    @JvmStatic
    fun getInstance(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterExecutionState {
      // Reuses the stored value when present; the block runs only when the file has none yet.
      return (notebookVirtualFile.file as UserDataHolderEx).getOrCreateUserData(KEY) {
        val fileDisposable = notebookVirtualFile.fileDisposable
                             ?: error("File disposable should be not null")
        val context = JupyterExecutionStateImpl(project, notebookVirtualFile)
        Disposer.register(fileDisposable, context)
        // Clearing KEY on disposal keeps later lookups from returning a disposed state.
        Disposer.register(fileDisposable, { notebookVirtualFile.file.removeUserData(KEY) })
        context
      }
    }

    fun hasOutputInCurrentSession(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): Boolean {
      // A disposed project gives false before any service is looked up.
      if (project.isDisposed) return false

      // No current session means no output can belong to it, so the answer is false.
      val session = JupyterExecutionManager.getInstance(project, notebookVirtualFile).session ?: return false

      return getInstance(project, notebookVirtualFile).hasOutput(cellPointer, session)
    }

    fun hasOutputInCurrentSession(editor: Editor, cellPointer: NotebookIntervalPointer): Boolean {
      val project = editor.project ?: return false
      // notebookFileOrNull is read inside a read action; a null result returns false.
      val file = runReadAction { editor.notebookFileOrNull } ?: return false

      return hasOutputInCurrentSession(project, file, cellPointer)
    }
  }
}
