/*
 * Registers RemoteEditorModeUpdaterImpl as the backend handler for calls to
 * RemoteEditorModeUpdaterApi arriving over the remote API channel.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.remote.RemoteEditorModeUpdaterApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class RemoteEditorModeUpdaterApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<RemoteEditorModeUpdaterApi>()) { RemoteEditorModeUpdaterImpl }
  }
}
