/*
 * RPC contract through which a caller obtains a flow of JSON output updates and asks for all
 * outputs of one editor.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.core.RpcFlow

import kotlinx.serialization.json.JsonElement

@Rpc
interface RemoteOutputsUpdaterApi : RemoteApi<Unit> {
  suspend fun getOutputsFlow(): RpcFlow<JsonElement>
  suspend fun requestAllOutputs(editorId: EditorId)
}
