/*
 * RPC contract through which a caller sets the notebook editor mode of the editor named by an
 * EditorId.
 */
package com.intellij.jupyter.split.common

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteEditorModeUpdaterApi : RemoteApi<Unit> {
  suspend fun setEditorMode(editorId: EditorId, mode: NotebookEditorMode)
}
