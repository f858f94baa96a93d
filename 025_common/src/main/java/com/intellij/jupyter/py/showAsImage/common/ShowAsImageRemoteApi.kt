/*
 * Declares an RPC interface for opening an image view from a table expression, plus a helper that
 * resolves a proxy for it.
 */
package com.intellij.jupyter.py.showAsImage.common

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor

import kotlin.Unit

@Rpc
interface ShowAsImageRemoteApi : RemoteApi<Unit> {

  /**
   * The project and editor are passed as serializable ids, and the expression is passed as plain
   * text.
   */
  suspend fun showImageFromTable(projectId: ProjectId, editorId: EditorId, initialTableExpression: String)

  companion object {
    // Suspends while RemoteApiProviderService resolves the interface's descriptor, and does this
    // again on every call.
    @JvmStatic
    suspend fun getInstance(): ShowAsImageRemoteApi = RemoteApiProviderService.resolve(remoteApiDescriptor<ShowAsImageRemoteApi>())
  }
}
