/*
 * Records a caret with its offset relative to a start offset, and its selection bounds relative to
 * the caret itself.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.editor.Caret

internal class CaretOffsetAndSelection(
  val caret: Caret,
  val relativeOffset: Int,
  val localSelectionStart: Int,
  val localSelectionEnd: Int,
) {
  /**
   * Example: caret at 50, start 40 and selection 45..55 give 10, -5 and 5.
   */
  constructor(caret: Caret, startOffset: Int) : this(
    caret,
    caret.offset - startOffset,
    caret.selectionStart - caret.offset,
    caret.selectionEnd - caret.offset
  )

}
