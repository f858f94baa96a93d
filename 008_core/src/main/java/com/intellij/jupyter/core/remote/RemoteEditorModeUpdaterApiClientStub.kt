/*
 * Calling-side implementation of the editor mode API. setEditorMode packs editorId and then mode
 * into an array and passes it, with the method name and continuation, to one handler call.
 */
package com.intellij.jupyter.core.remote

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.openapi.editor.impl.EditorId

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class RemoteEditorModeUpdaterApiClientStub(val invocationHandler: Function3<String, Array<Any?>, Continuation<Any?>, Any?>) : RemoteEditorModeUpdaterApi {
  override suspend fun setEditorMode(editorId: EditorId, mode: NotebookEditorMode): Unit = suspendCoroutineUninterceptedOrReturn { c ->
    invocationHandler("setEditorMode", arrayOf<Any?>(editorId, mode), c as Continuation<Any?>)
  }
}
