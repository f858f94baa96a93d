/*
 * Describes the editor mode API to the RPC layer. getSignature names both parameters with their
 * serializers and a Unit result. call unpacks the argument array for a real implementation, and
 * clientStub wraps a proxy in the calling-side stub.
 */
package com.intellij.jupyter.core.remote

import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlin.Unit
import kotlin.coroutines.Continuation

import kotlinx.serialization.builtins.serializer

object RemoteEditorModeUpdaterApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteEditorModeUpdaterApi> {
  override val apiFqn: String
    get() = "com.intellij.jupyter.core.remote.RemoteEditorModeUpdaterApi"

  /**
   * Parameter order here, editorId then mode, is the order in which the stub fills the array and
   * call reads it.
   */
  override fun getSignature(methodName: String): RpcSignature = when (methodName) {
    "setEditorMode" -> RpcSignature(methodName, arrayOf(ParameterDescriptor("editorId", RemoteKind.Data(EditorId.Companion.serializer())), ParameterDescriptor("mode", RemoteKind.Data(NotebookEditorMode.Companion.serializer()))), RemoteKind.Data(Unit.serializer()))
    else -> error("com.intellij.jupyter.core.remote.RemoteEditorModeUpdaterApi does not have method $methodName")
  }

  /**
   * Index 0 must hold an EditorId and index 1 a NotebookEditorMode, or the casts fail. Any other
   * method name throws through error.
   */
  override suspend fun call(impl: RemoteEditorModeUpdaterApi, methodName: String, args: Array<Any?>): Any? = when (methodName) {
    "setEditorMode" -> impl.setEditorMode(args[0 /*editorId*/] as EditorId, args[1 /*mode*/] as NotebookEditorMode)
    else -> error("com.intellij.jupyter.core.remote.RemoteEditorModeUpdaterApi does not have method $methodName")
  }

  override fun clientStub(proxy: Function3<String, Array<Any?>, Continuation<Any?>, Any?>): RemoteEditorModeUpdaterApi = RemoteEditorModeUpdaterApiClientStub(proxy)
}
