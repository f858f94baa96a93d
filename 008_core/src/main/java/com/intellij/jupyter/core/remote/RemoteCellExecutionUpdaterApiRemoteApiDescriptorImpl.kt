/*
 * Describes the cell execution updater API to the RPC layer. It maps each method name to a
 * signature with serializers and dispatches a named incoming call to a real implementation. It
 * also wraps a proxy function in the calling-side stub. The same five names appear in
 * getSignature, call and the stub, so adding a method means updating all three.
 */
package com.intellij.jupyter.core.remote

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import fleet.rpc.core.RpcFlow

import kotlin.coroutines.Continuation

object RemoteCellExecutionUpdaterApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteCellExecutionUpdaterApi> {
  override val apiFqn: String
    get() = "com.intellij.jupyter.core.remote.RemoteCellExecutionUpdaterApi"

  /**
   * Each signature has no parameters and returns data serialized as an RpcFlow of that method's
   * event type. An unknown name throws IllegalStateException through error.
   */
  override fun getSignature(methodName: String): RpcSignature = when (methodName) {
    "getCellExecutedFlow" -> RpcSignature(methodName, emptyArray(), RemoteKind.Data(RpcFlow.serializer(CellExecutedInfo.serializer())))
    "getExecutionSubmittedFlow" -> RpcSignature(methodName, emptyArray(), RemoteKind.Data(RpcFlow.serializer(CellExecutionSubmittedInfo.serializer())))
    "getExecutionStartedFlow" -> RpcSignature(methodName, emptyArray(), RemoteKind.Data(RpcFlow.serializer(CellExecutionStartedInfo.serializer())))
    "getExecutionStoppedFlow" -> RpcSignature(methodName, emptyArray(), RemoteKind.Data(RpcFlow.serializer(CellExecutionStoppedInfo.serializer())))
    "getExecutionStatusResetFlow" -> RpcSignature(methodName, emptyArray(), RemoteKind.Data(RpcFlow.serializer(CellExecutionStatusResetInfo.serializer())))
    else -> error("com.intellij.jupyter.core.remote.RemoteCellExecutionUpdaterApi does not have method $methodName")
  }

  /**
   * The args array is not read, since no method takes parameters. The implementation's flow is
   * returned as Any?.
   */
  override suspend fun call(impl: RemoteCellExecutionUpdaterApi, methodName: String, args: Array<Any?>): Any? = when (methodName) {
    "getCellExecutedFlow" -> impl.getCellExecutedFlow()
    "getExecutionSubmittedFlow" -> impl.getExecutionSubmittedFlow()
    "getExecutionStartedFlow" -> impl.getExecutionStartedFlow()
    "getExecutionStoppedFlow" -> impl.getExecutionStoppedFlow()
    "getExecutionStatusResetFlow" -> impl.getExecutionStatusResetFlow()
    else -> error("com.intellij.jupyter.core.remote.RemoteCellExecutionUpdaterApi does not have method $methodName")
  }

  override fun clientStub(proxy: Function3<String, Array<Any?>, Continuation<Any?>, Any?>): RemoteCellExecutionUpdaterApi = RemoteCellExecutionUpdaterApiClientStub(proxy)
}
