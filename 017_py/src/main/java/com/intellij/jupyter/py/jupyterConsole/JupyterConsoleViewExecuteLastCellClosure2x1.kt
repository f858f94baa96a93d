package com.intellij.jupyter.py.jupyterConsole

import com.intellij.openapi.editor.ScrollType
import kotlinx.coroutines.CoroutineScope

/**
 * Runs on the EDT once the kernel has answered the console's first (banner) cell: the history
 * viewer scrolls to its end so the banner is in sight, and the input editor gets the focus.
 */
internal class JupyterConsoleViewExecuteLastCellClosure2x1(
  private val consoleView: JupyterConsoleView,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val history = consoleView.historyViewer
    // The caret moves to the end of the history document, so scrolling to the caret shows the last
    // output.
    history.caretModel.moveToOffset(history.document.textLength)
    history.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
    // Focus goes to the input editor, so the user can type the next cell at once.
    consoleView.consoleEditor.contentComponent.requestFocusInWindow()
  }
}
