/*
 * Declares an RPC service typed on Unit, whose single suspend method sets a notebook editor mode
 * for the editor with the given EditorId.
 */
package com.intellij.jupyter.core.remote

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

import kotlin.Unit

@Rpc
interface RemoteEditorModeUpdaterApi : RemoteApi<Unit> {
  suspend fun setEditorMode(editorId: EditorId, mode: NotebookEditorMode)
}
