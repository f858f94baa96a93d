package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

/**
 * Moves the focus into the notebook editor's text when its caret moves while another component (an
 * output, a toolbar) holds the focus, so typing goes where the caret is.
 */
internal object FocusEditorComponentCaretListener : CaretListener {
  override fun caretPositionChanged(event: CaretEvent) {
    val component = event.editor.contentComponent
    // Focus is requested only when it is elsewhere, so caret moves while typing do not request it
    // again.
    if (!component.hasFocus()) {
      component.requestFocusInWindow()
    }
  }
}
