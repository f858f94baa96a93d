/*
 * Serializable payload naming an editor, an interval ordinal and the output keys to apply there.
 */
package com.intellij.jupyter.core.remote

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.impl.EditorId
import kotlinx.serialization.Serializable

@Serializable
data class RemoteOutputUpdate(val editorId: EditorId, val intervalOrdinal: Int, val result: Collection<NotebookOutputDataKey>)
