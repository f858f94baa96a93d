/*
 * Stores a per-editor dependency status in the editor's user data, so any code holding the
 * FileEditor can record or read it.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.Key
import org.jetbrains.annotations.Nls

object JupyterNotebookDependencies {
  private val statusKey = Key.create<Status>("JupyterFileEditorDependenciesStatus")

  sealed class Status {
    object UpToDate : Status()
    class NotUpToDate(@Nls val message: String) : Status()
  }

  /**
   * An editor that has no stored status counts as UpToDate.
   */
  fun getStatus(fileEditor: FileEditor): Status = fileEditor.getUserData(statusKey) ?: Status.UpToDate

  fun setStatus(fileEditor: FileEditor, status: Status) = fileEditor.putUserData(statusKey, status)
}
