/*
 * Registers backend implementations for four RPC interfaces so remote callers can reach them. Each
 * descriptor, derived from the interface type, is mapped to an object that serves the calls.
 * RemoteJupyterOutputsImpl is the object whose update flows BackendNotebookModel feeds.
 */
package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi
import com.intellij.jupyter.split.backend.webview.webview.RemoteJupyterWebViewClientImpl
import com.intellij.jupyter.core.remote.RemoteEditorModeUpdaterApi
import com.intellij.jupyter.split.common.RemoteJupyterOutputsApi
import com.intellij.jupyter.split.common.RemoteJupyterWebViewClientApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

class JupyterBackendRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<RemoteEditorModeUpdaterApi>()) { RemoteEditorModeUpdaterImpl }
    remoteApi(remoteApiDescriptor<RemoteJupyterOutputsApi>()) { RemoteJupyterOutputsImpl }
    remoteApi(remoteApiDescriptor<RemoteMetadataUpdaterApi>()) { RemoteMetadataUpdaterImpl }
    remoteApi(remoteApiDescriptor<RemoteJupyterWebViewClientApi>()) { RemoteJupyterWebViewClientImpl }
  }
}
