package com.intellij.jupyter.core.jupyter.editor

import kotlinx.coroutines.CoroutineScope

/**
 * Puts the caret of a newly opened notebook editor into its first cell.
 */
internal class JupyterFileEditorProviderMoveCaretClosure(private val textEditor: JupyterFileEditor) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A new mover is made for each call.
    MoveCaretToFirstCell(textEditor).moveCaret()
  }
}
