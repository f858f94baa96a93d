/*
 * Describes RemoteJupyterWebViewClientApi to the RPC layer. getSignature gives each method's
 * parameter names and serializers plus its return serializer, call dispatches an incoming call by
 * method name to an implementation, and clientStub builds the proxy used on the caller's side. All
 * three must agree on method names and argument positions, because call casts args[0] and args[1]
 * to the types the signature declares.
 */
package com.intellij.jupyter.split.common

import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import fleet.rpc.core.RpcFlow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.Continuation

/**
 * Dispatch and wire description of [RemoteJupyterWebViewClientApi]; arguments travel by position, in declared order.
 */
object RemoteJupyterWebViewClientApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteJupyterWebViewClientApi> {
  /**
   * Must equal the interface's fully qualified name; it also names the API in the error raised for
   * an unknown method.
   */
  override val apiFqn: String
    get() = "com.intellij.jupyter.split.common.RemoteJupyterWebViewClientApi"

  /**
   * resolveFilePath's result is serialized as a nullable String because a path may not resolve;
   * flow elements use WebViewBackToFrontMessage's serializer.
   */
  override fun getSignature(methodName: String): RpcSignature = when (methodName) {
    "getBackToFrontMessageFlow" -> RpcSignature(methodName, arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer()))),
                                                RemoteKind.Data(RpcFlow.serializer(WebViewBackToFrontMessage.serializer())))
    "messageFromFrontEndArrived" -> RpcSignature(methodName, arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())),
                                                                     ParameterDescriptor("message", RemoteKind.Data(String.serializer()))),
                                                 RemoteKind.Data(Unit.serializer()))
    "resolveFilePath" -> RpcSignature(methodName, arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.serializer())),
                                                          ParameterDescriptor("path", RemoteKind.Data(String.serializer()))),
                                      RemoteKind.Data(String.serializer().nullable))
    else -> error("$apiFqn does not have method $methodName")
  }

  /**
   * An unknown method name fails with error, and an argument array that is too short or holds
   * other types throws at the cast.
   */
  override suspend fun call(impl: RemoteJupyterWebViewClientApi, methodName: String, args: Array<Any?>): Any? = when (methodName) {
    "getBackToFrontMessageFlow" -> impl.getBackToFrontMessageFlow(args[0] as EditorId)
    "messageFromFrontEndArrived" -> impl.messageFromFrontEndArrived(args[0] as EditorId, args[1] as String)
    "resolveFilePath" -> impl.resolveFilePath(args[0] as EditorId, args[1] as String)
    else -> error("$apiFqn does not have method $methodName")
  }

  /**
   * Every call on the returned stub goes to proxy with the method name and its arguments in
   * declared order.
   */
  override fun clientStub(proxy: (method: String, args: Array<Any?>, continuation: Continuation<Any?>) -> Any?): RemoteJupyterWebViewClientApi =
    RemoteJupyterWebViewClientApiClientStub(proxy)
}
