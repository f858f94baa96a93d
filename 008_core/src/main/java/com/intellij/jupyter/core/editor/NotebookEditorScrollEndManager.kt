/*
 * Refreshes the run-cell buttons of all cells once vertical scrolling in a notebook editor pauses.
 * The scroll bar's adjustment listener emits into a flow, and a coroutine in an EDT-based scope
 * debounces it and then runs scrollEndAction. install creates the manager, stores it under a
 * user-data key so get can find it, and registers it for disposal with the editor. dispose removes
 * the listener, cancels the coroutine and clears the key.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.platform.util.coroutines.childScope
import java.awt.event.AdjustmentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class NotebookEditorScrollEndManager private constructor(private val editor: EditorImpl) : Disposable {
  private val scope: CoroutineScope = JupyterCoroutine.Utils.edtScope.childScope("NotebookEditorScrollEndManager")

  /**
   * One extra slot with DROP_OLDEST means tryEmit never fails or suspends, so a burst of scroll
   * events collapses into a single pending signal.
   */
  private val scrollFlow = MutableSharedFlow<Unit>(
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  private var adjustmentListener: AdjustmentListener = AdjustmentListener {
    scrollFlow.tryEmit(Unit)
  }

  init {
    editor.scrollPane.verticalScrollBar.addAdjustmentListener(adjustmentListener)
    scope.launch {
      // With events at 0, 50 and 100 ms, debounce fires once at 250 ms, which is 150 ms after the
      // last event.
      scrollFlow.debounce(AFTER_SCROLL_DELAY_MS).collectLatest { scrollEndAction() }
    }
  }

  internal fun scrollEndAction() {
    val inlayManager = NotebookCellInlayManager.get(editor) ?: return

    for (cell in inlayManager.cells) {
      cell.view?.input?.runCellButton?.updateIfShown()
    }
  }

  override fun dispose() {
    editor.scrollPane.verticalScrollBar.removeAdjustmentListener(adjustmentListener)
    scope.cancel()
    editor.putUserData(SCROLL_END_MANAGER_KEY, null)
  }

  companion object {
    private const val AFTER_SCROLL_DELAY_MS = 150L
    private val SCROLL_END_MANAGER_KEY = Key.create<NotebookEditorScrollEndManager>("SCROLL_END_MANAGER")

    fun install(editor: EditorImpl) {
      // In unit test mode no manager is created, so get returns null there.
      if (ApplicationManager.getApplication().isUnitTestMode) {
        return
      }

      val manager = NotebookEditorScrollEndManager(editor)
      editor.putUserData(SCROLL_END_MANAGER_KEY, manager)
      Disposer.register(editor.disposable, manager)
    }

    fun get(editor: EditorImpl): NotebookEditorScrollEndManager? {
      return editor.getUserData(SCROLL_END_MANAGER_KEY)
    }
  }
}
