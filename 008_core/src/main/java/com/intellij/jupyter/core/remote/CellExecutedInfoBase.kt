/*
 * Shared identity for both cell records: the editor id plus the interval ordinal.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId

interface CellExecutedInfoBase {
  val editorId: EditorId
  val intervalOrdinal: Int
}
