package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.remote.RemoteEditorModeUpdaterApi
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backend side of [RemoteEditorModeUpdaterApi]: puts the backend editor into the mode (command or
 * edit) the frontend switched to. A singleton object, so one instance serves all calls; an id that
 * no longer names an editor is ignored, as in [RemoteMetadataUpdaterImpl].
 */
internal object RemoteEditorModeUpdaterImpl : RemoteEditorModeUpdaterApi {
  override suspend fun setEditorMode(editorId: EditorId, mode: NotebookEditorMode) {
    // An id that no longer names an editor is ignored without error.
    val editor = editorId.findEditorOrNull() ?: return
    // setMode runs on the EDT; this call returns only after the mode is set.
    withContext(Dispatchers.EDT) { editor.setMode(mode) }
  }
}
