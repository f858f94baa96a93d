/*
 * Shows one notebook text output in a console view that is created only when the panel is first
 * shown. Until then, actions passed to applyToConsole are queued and replayed in order once the
 * console exists, so setTextContent may run before display. Console filters are computed off the
 * UI thread on a shared single-thread executor and added back on the UI thread. The panel sizes
 * itself from the console, fills the enclosing scroll pane's width, and hides editor data keys
 * from its data context.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.execution.process.ProcessOutputType
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.util.setContent
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ConcurrencyUtil

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Scrollable

open class TextOutputComponent<Console : ConsoleViewImpl> protected constructor(
  protected val editor: EditorImpl,
  private val consoleSupplier: (TextOutputComponent<Console>) -> Console
) : JPanel(BorderLayout()), NotebookOutputInlayShowable, Disposable, Scrollable, UiDataProvider {
  /**
   * Null until shown first becomes true; set once and never cleared.
   */
  var console: Console? = null

  init {
    isFocusable = true
    isOpaque = false
  }

  /**
   * Last output passed to setTextContent; needsUpdating compares against it by equality.
   */
  protected var currentDataKey: NotebookOutputDataKey? = null

  override fun isValidateRoot(): Boolean = false

  override fun dispose() = Unit

  override var shown: Boolean = false
    set(value) {
      // True only on the first false-to-true transition, so the console is built once and later
      // assignments, including false, are ignored.
      if (!field && field != value && value) {
        field = true
        val console = consoleSupplier(this)
        // Ties the console's lifetime to this panel, so disposing the panel disposes the console.
        Disposer.register(this, console)
        this.console = console

        updateFiltersLater(console)

        // Replays actions queued by applyToConsole before creation, then clears them, since later
        // calls run directly.
        for (callback in consoleCreatedCallbacks) {
          callback(console)
        }
        consoleCreatedCallbacks.clear()

        add(console.component, BorderLayout.CENTER)
      }
    }

  fun needsUpdating(outputDataKey: NotebookOutputDataKey): Boolean {
    return currentDataKey != outputDataKey
  }

  fun setTextContent(output: JupyterTextOutputDataKey) {
    currentDataKey = output
    val outputType = JupyterTextOutputDataKey.OutputType.getProcessOutputType(output.streamType)
    setContent(output.strings, outputType)
  }

  protected fun setContent(strings: List<String>, processOutputType: ProcessOutputType = ProcessOutputType.STDOUT) {
    applyToConsole { console ->
      console.setContent(strings, processOutputType)
      console.refreshFilters()
    }
    // Height is line count times editor line height, e.g. 3 strings at line height 17 give 51;
    // this stored size only matters while no console exists, because getPreferredSize defers to
    // the console afterwards.
    preferredSize = Dimension(preferredSize.width, strings.size * editor.lineHeight)
  }

  /**
   * Computes filters synchronously on the calling thread, unlike updateFiltersLater.
   */
  private fun ConsoleViewImpl.refreshFilters() {
    val filters = ConsoleViewUtil.computeConsoleFilters(project, this, GlobalSearchScope.allScope(project))
    filters.forEach(this::addMessageFilter)
  }

  private val consoleCreatedCallbacks: MutableList<(Console) -> Unit> = mutableListOf()

  fun applyToConsole(action: (Console) -> Unit) {
    val console = console
    if (console == null) {
      consoleCreatedCallbacks.add(action)
    }
    else {
      action(console)
    }
  }

  companion object {
    /**
     * Height of the scroll pane border.
     */
    const val SCROLL_PANE_BORDER_HEIGHT = 5

    /**
     * Throws if the editor has no project, because of the non-null assertion.
     */
    fun createComponent(editor: EditorImpl): TextOutputComponent<ConsoleViewImpl> {
      val project = editor.project!!
      return TextOutputComponent<ConsoleViewImpl>(editor) { textOutput -> JupyterTextOutputConsoleView(project, editor, textOutput) }
    }

    /**
     * Filters are computed in a non-blocking read action, dropped if the console is disposed
     * first, and added in the console component's modality state.
     */
    fun updateFiltersLater(console: ConsoleViewImpl) {
      ReadAction.nonBlocking<List<Filter>> { ConsoleViewUtil.computeConsoleFilters(console.project, console, GlobalSearchScope.allScope(console.project)) }
        .expireWith(console)
        .finishOnUiThread(ModalityState.stateForComponent(console)) { filters ->
          for (filter in filters) {
            console.addMessageFilter(filter)
          }
        }
        .submit(installFiltersThreadPool)
    }

    /**
     * One executor shared by all instances, so filter computations run one at a time.
     */
    private val installFiltersThreadPool = ConcurrencyUtil.newSingleThreadExecutor(TextOutputComponent::class.java.name + ".installFiltersThreadPool")
  }

  override fun getPreferredSize(): Dimension {
    val console = console ?: return super.getPreferredSize()
    return console.getPreferredSize()
  }

  override fun getPreferredScrollableViewportSize(): Dimension {
    // Fit the width to the enclosing scroll pane, excluding its vertical scrollbar.
    val preferredSize = getPreferredSize()
    (parent?.parent as? JScrollPane)?.let {
      // E.g. a 600-pixel scroll pane with a 15-pixel scrollbar gives width 585; the grandparent is
      // checked because the direct parent is expected to be the viewport.
      preferredSize.width = it.width -  it.verticalScrollBar.width
    }
    return preferredSize
  }

  override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 10

  override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 10

  /**
   * Tracking width but not height makes long output scroll vertically rather than horizontally.
   */
  override fun getScrollableTracksViewportWidth(): Boolean = true

  override fun getScrollableTracksViewportHeight(): Boolean = false

  /**
   * Nulling these keys keeps data lookups from inside the output from resolving to the surrounding
   * notebook editor.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }
}
