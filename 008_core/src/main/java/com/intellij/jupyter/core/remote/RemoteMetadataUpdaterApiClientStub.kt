/*
 * Client-side RemoteMetadataUpdaterApi that turns each suspend call into one invocation of
 * invocationHandler. The invocation carries the method name, the arguments packed in declaration
 * order and the caller's continuation.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@Suppress("UNCHECKED_CAST")
class RemoteMetadataUpdaterApiClientStub(val invocationHandler: Function3<String, Array<Any?>, Continuation<Any?>, Any?>) : RemoteMetadataUpdaterApi {
  /**
   * suspendCoroutineUninterceptedOrReturn lets the handler either return a result at once or
   * return COROUTINE_SUSPENDED and resume the continuation later. The name string and argument
   * order must match what the descriptor's call reads by position.
   */
  override suspend fun addTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag): Unit = suspendCoroutineUninterceptedOrReturn { invocationHandler("addTag", arrayOf<Any?>(editorId, cellOrdinal, tag), it as Continuation<Any?>) }

  override suspend fun removeTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag): Unit = suspendCoroutineUninterceptedOrReturn { invocationHandler("removeTag", arrayOf<Any?>(editorId, cellOrdinal, tag), it as Continuation<Any?>) }

  override suspend fun setMetadata(editorId: EditorId, cellIndex: Int, key: String, value: String): Unit = suspendCoroutineUninterceptedOrReturn { invocationHandler("setMetadata", arrayOf<Any?>(editorId, cellIndex, key, value), it as Continuation<Any?>) }

  override suspend fun removeMetadata(editorId: EditorId, cellIndex: Int, key: String): Unit = suspendCoroutineUninterceptedOrReturn { invocationHandler("removeMetadata", arrayOf<Any?>(editorId, cellIndex, key), it as Continuation<Any?>) }
}
