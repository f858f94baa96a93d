/*
 * Asks the backend over RPC to remove one tag from one notebook cell, as a coroutine body meant to
 * be launched in some scope. The scope argument itself is not used.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.remoteApiDescriptor

import kotlinx.coroutines.CoroutineScope

internal class RemoteMetadataUpdaterHandlerTagRemovedClosure(
  private val editor: Editor,
  private val cellOrdinal: Int,
  private val tag: JupyterTag,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The API proxy is resolved again on every run instead of being kept in a field.
    val remoteOutputsUpdater = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteMetadataUpdaterApi>())
    remoteOutputsUpdater.removeTag(editor.editorId(), cellOrdinal, tag)
  }
}
