/*
 * Serializable value holding just the editor id and interval ordinal that CellExecutedInfoBase
 * declares.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId
import kotlinx.serialization.Serializable

@Serializable
data class CellExecutionStatusResetInfo(override val editorId: EditorId, override val intervalOrdinal: Int) : CellExecutedInfoBase
