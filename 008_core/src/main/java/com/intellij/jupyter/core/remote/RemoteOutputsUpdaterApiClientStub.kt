/*
 * Client stub for RemoteOutputsUpdaterApi that forwards each call by name to invocationHandler,
 * along with its arguments and continuation.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.core.RpcFlow

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import kotlinx.serialization.json.JsonElement

@Suppress("UNCHECKED_CAST")
class RemoteOutputsUpdaterApiClientStub(val invocationHandler: Function3<String, Array<Any?>, Continuation<Any?>, Any?>) : RemoteOutputsUpdaterApi {
  /**
   * getOutputsFlow sends an empty argument array. Its result is cast unchecked, so the handler
   * must resume with an RpcFlow of JsonElement.
   */
  override suspend fun getOutputsFlow(): RpcFlow<JsonElement> = suspendCoroutineUninterceptedOrReturn { invocationHandler("getOutputsFlow", arrayOf<Any?>(), it as Continuation<Any?>) }

  override suspend fun requestAllOutputs(editorId: EditorId): Unit = suspendCoroutineUninterceptedOrReturn { invocationHandler("requestAllOutputs", arrayOf<Any?>(editorId), it as Continuation<Any?>) }
}
