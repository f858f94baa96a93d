/*
 * RPC contract, keyed per editor by EditorId, carrying web-view messages between front end and
 * backend in both directions.
 */
package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.core.RpcFlow

@Rpc
interface RemoteJupyterWebViewClientApi : RemoteApi<Unit> {
  suspend fun getBackToFrontMessageFlow(editorId: EditorId): RpcFlow<WebViewBackToFrontMessage>

  suspend fun messageFromFrontEndArrived(editorId: EditorId, message: String)

  /**
   * Callers must handle a null result.
   */
  suspend fun resolveFilePath(editorId: EditorId, path: String): String?
}
