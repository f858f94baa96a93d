/*
 * Carries an editor and a notebook mode fixed when the object is built; when run as a suspending
 * function, it resolves the remote editor-mode updater API and sends it that editor's id together
 * with the mode.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.split.common.RemoteEditorModeUpdaterApi
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.CoroutineScope

/**
 * Pushes the notebook editor mode of [editor] to the backend through the RPC API.
 */
internal class RemoteOutputsUpdaterPostStartupActivityRegisterEditorModeListenerModeListenerOnModeChangeClosure1x1x1(
  private val editor: Editor,
  private val mode: NotebookEditorMode,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The API is resolved again on every invocation, inside the coroutine, rather than held as a
    // field.
    val remoteOutputsUpdater = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteEditorModeUpdaterApi>())

    // The remote call takes the editor's id rather than the Editor object itself.
    val editorId = editor.editorId()
    // Sends the mode captured at construction, even if the editor's mode has changed before this
    // coroutine runs.
    remoteOutputsUpdater.setEditorMode(editorId, mode)
  }
}
