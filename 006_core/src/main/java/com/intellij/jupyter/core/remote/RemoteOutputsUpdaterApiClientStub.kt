/*
 * Client-side implementation that forwards each call to the supplied handler as a method name plus
 * an empty argument array.
 */
package com.intellij.jupyter.core.remote

import fleet.rpc.core.RpcFlow
import kotlinx.serialization.json.JsonElement

class RemoteOutputsUpdaterApiClientStub(val invocationHandler: suspend (String, Array<Any?>) -> Any?) : RemoteOutputsUpdaterApi {
  @Suppress("UNCHECKED_CAST")
  override suspend fun getOutputsFlow(): RpcFlow<JsonElement> {
    return invocationHandler("getOutputsFlow", arrayOf()) as RpcFlow<JsonElement>
  }

}
