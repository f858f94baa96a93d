/*
 * Keeps one allowed-or-not flag per instance, which the template engine sets through
 * notifyCaretMovementAllowed and reads back through isCaretMovementAllowed; install attaches a new
 * instance to the given editor.
 */
package com.intellij.jupyter.core.editor

import com.intellij.codeInsight.template.CaretAutoMoveController
import com.intellij.openapi.editor.Editor

class JupyterCaretAutoMoveController : CaretAutoMoveController {
  private var isAutoMovingAllowed = true

  override fun notifyCaretMovementAllowed(allowed: Boolean) {
    isAutoMovingAllowed = allowed
  }

  override fun isCaretMovementAllowed(): Boolean {
    return isAutoMovingAllowed
  }

  companion object {
    fun install(editor: Editor) {
      CaretAutoMoveController.install(editor, JupyterCaretAutoMoveController())
    }
  }
}
