package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.util.ui.update.Update

/**
 * Queued on each scroll of the editor; equal updates merge, so a burst of scrolling updates the
 * visible viewports once.
 */
internal class NotebookOffScreenManagerScrollListenerClosure2x1x1(private val manager: NotebookOffScreenManager) : Update("Scroll change") {
  /**
   * Runs when the queue flushes, so merged scroll updates run this only once.
   */
  override fun run() {
    manager.updateVisibleViewportsOnScroll()
  }
}
