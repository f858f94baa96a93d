/*
 * Constant trailing-space options that turn off the end-of-file newline and set none of the other
 * options.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.fileEditor.TrailingSpacesOptionsProvider

internal object JupyterTrailingSpaceOptions : TrailingSpacesOptionsProvider.Options {
  /**
   * Always false, so these files are not given a final newline.
   */
  override val ensureNewLineAtEOF: Boolean
    get() = false

  override val stripTrailingSpaces: Boolean?
    get() = null

  override val removeTrailingBlankLines: Boolean?
    get() = null

  override val changedLinesOnly: Boolean?
    get() = null

  override val keepTrailingSpacesOnCaretLine: Boolean?
    get() = null
}
