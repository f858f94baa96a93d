/*
 * Extension point for pushing output keys for one interval of an editor; implementations are
 * registered and looked up through EP_NAME.
 */
package com.intellij.jupyter.core.remote

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface RemoteOutputsUpdater {
  fun updateOutputs(editor: Editor, intervalOrdinal: Int, result: Collection<NotebookOutputDataKey>)
  
  companion object {
    val EP_NAME = ExtensionPointName.create<RemoteOutputsUpdater>("com.intellij.jupyter.core.remote.remoteOutputsUpdater")
  }
}
