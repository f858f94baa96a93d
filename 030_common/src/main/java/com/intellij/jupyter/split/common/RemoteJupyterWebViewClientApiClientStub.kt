package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.core.RpcFlow
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Client side of [RemoteJupyterWebViewClientApi]: each call goes to the invocation handler with the method name and its arguments
 * in declared order, the order that [RemoteJupyterWebViewClientApiRemoteApiDescriptorImpl.call] reads them in.
 */
@Suppress("UNCHECKED_CAST")
class RemoteJupyterWebViewClientApiClientStub(val invocationHandler: Function3<String, Array<Any?>, Continuation<Any?>, Any?>) : RemoteJupyterWebViewClientApi {
  /**
   * The handler either returns the result at once or returns COROUTINE_SUSPENDED and resumes the
   * continuation later.
   */
  override suspend fun getBackToFrontMessageFlow(editorId: EditorId): RpcFlow<WebViewBackToFrontMessage> =
    suspendCoroutineUninterceptedOrReturn { invocationHandler("getBackToFrontMessageFlow", arrayOf<Any?>(editorId), it as Continuation<Any?>) }

  /**
   * Arguments are packed in declared order: editorId at index 0, message at index 1.
   */
  override suspend fun messageFromFrontEndArrived(editorId: EditorId, message: String): Unit =
    suspendCoroutineUninterceptedOrReturn { invocationHandler("messageFromFrontEndArrived", arrayOf<Any?>(editorId, message), it as Continuation<Any?>) }

  /**
   * A null result is a valid answer meaning no path.
   */
  override suspend fun resolveFilePath(editorId: EditorId, path: String): String? =
    suspendCoroutineUninterceptedOrReturn { invocationHandler("resolveFilePath", arrayOf<Any?>(editorId, path), it as Continuation<Any?>) }
}
