/*
 * Hosts one cell's text output in a Swing panel and creates its console view only once shown
 * becomes true. Until then, setContent just records the output key and getPreferredSize returns a
 * placeholder height. createComponent then replays the recorded key into the new console. Because
 * the console is registered as a disposable child of this panel, disposing the panel disposes the
 * console.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.console

import com.intellij.jupyter.core.jupyter.actions.DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Scrollable
import org.jetbrains.annotations.VisibleForTesting

abstract class TextOutputComponentBase<KeyT : NotebookOutputDataKey> protected constructor(
  protected val editor: EditorImpl,
) : JPanel(BorderLayout()), NotebookOutputInlayShowable, Disposable, Scrollable, UiDataProvider {
  /**
   * Last key passed to setContent; kept even without a console so createComponent can apply it.
   */
  var currentData: KeyT? = null
    private set

  override var shown: Boolean = false
    set(value) {
      // Acts only on a false-to-true change; once true, assigning false leaves the field true.
      if (!field && field != value && value) {
        field = true
        if (console != null) return
        console = createComponent()
        Disposer.register(this, console!!)
      }
    }

  init {
    isFocusable = true
    isOpaque = false
  }

  protected abstract fun createConsoleView(): JupyterOutputConsoleView<KeyT>

  fun needsUpdating(outputDataKey: NotebookOutputDataKey): Boolean {
    return currentData != outputDataKey
  }

  fun setContent(output: KeyT) {
    if (!needsUpdating(output)) return

    currentData = output
    console?.setContent(output)
  }

  /**
   * Returning false lets revalidate() climb past this panel, so the enclosing layout picks up
   * height changes.
   */
  override fun isValidateRoot(): Boolean = false

  override fun dispose() {
  }

  override fun getPreferredSize(): Dimension {
    val count = getPreferredLinesCount()
    // Placeholder before the console exists: with the default 3 lines and a 16 px line height,
    // this asks for 48 px.
    if (console == null) return Dimension(editor.scrollPane.width, count * editor.lineHeight)
    return console!!.preferredSize
  }

  override fun getPreferredScrollableViewportSize(): Dimension {
    val preferredSize = preferredSize
    val scrollPane = parent?.parent as? JScrollPane
    if (scrollPane != null) {
      // Inside a viewport, parent.parent is the scroll pane; the width leaves room for its
      // vertical scrollbar.
      preferredSize.width = scrollPane.width - scrollPane.verticalScrollBar.width
    }
    return preferredSize
  }

  override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int {
    return 10
  }

  override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int {
    return 10
  }

  override fun getScrollableTracksViewportWidth(): Boolean {
    return true
  }

  override fun getScrollableTracksViewportHeight(): Boolean {
    return false
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Hides the notebook editor from actions invoked in this panel and sets the action-promoter
    // flag.
    sink[CommonDataKeys.EDITOR] = null
    sink[DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY] = true
  }

  @VisibleForTesting
  var console: JupyterOutputConsoleView<KeyT>? = null
    private set

  protected open fun getPreferredLinesCount(): Int {
    return 3
  }

  fun createComponent(): JupyterOutputConsoleView<KeyT> {
    val consoleView = createConsoleView()

    add(consoleView.component, BorderLayout.CENTER)
    consoleView.installFilters()

    val currentData = currentData
    // Replays content set before the console existed.
    if (currentData != null) consoleView.setContent(currentData)
    return consoleView
  }

}
