package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.ui.editor.actions.command.mode.NOTEBOOK_EDITOR_MODE
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorModeListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps the backend's notebook editor mode in step with the frontend's: each mode change of a frontend editor is pushed to the
 * backend. Installed once per application.
 */
internal object JupyterFrontendEditorModeSynchronizer : NotebookEditorModeListener {
  private val installed = AtomicBoolean(false)

  fun installIfNeeded() {
    // compareAndSet lets only the first caller subscribe, even under concurrent calls; the
    // connection is never disconnected.
    if (installed.compareAndSet(false, true)) {
      ApplicationManager.getApplication().messageBus.connect().subscribe(NOTEBOOK_EDITOR_MODE, this)
    }
  }

  override fun onModeChange(editor: Editor, mode: NotebookEditorMode) {
    val push = RemoteOutputsUpdaterPostStartupActivityRegisterEditorModeListenerModeListenerOnModeChangeClosure1x1x1(editor, mode)
    // The push runs in the background, off the thread that reported the change.
    launchBackground { push(this) }
  }
}
