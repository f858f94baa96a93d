/*
 * Shows a notebook cell's text output in a platform console view inside a parent panel; subclasses
 * implement setContent for each new output key. doCreateConsoleEditor adds a height listener and
 * text-console setup. The first getComponent call removes the border, resets scrollbar cursors and
 * installs the context menu. installFilters loads console filters in the background and applies
 * them on the EDT.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.console

import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.r.inlays.components.initOutputTextConsole
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.psi.search.GlobalSearchScope.allScope
import com.intellij.util.cancelOnDispose
import java.awt.Cursor
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JScrollBar
import javax.swing.ScrollPaneConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class JupyterOutputConsoleView<KeyT : NotebookOutputDataKey>(
  val notebookEditorImpl: EditorImpl,
  val parentComponent: TextOutputComponentBase<KeyT>,
) : ConsoleViewImpl(notebookEditorImpl.project!!, allScope(notebookEditorImpl.project!!), true, false) {
  abstract fun setContent(outputDataKey: KeyT)

  override fun getComponent(): JComponent {
    // Captured before super.getComponent() so the customization below runs only on a call that
    // found no editor yet; later calls return the component unchanged.
    val needToUpdateBorder = editor == null
    return super.getComponent().also {
      if (needToUpdateBorder) {
        (editor as? EditorImpl)?.also { editor ->
          editor.scrollPane.setBorder(BorderFactory.createEmptyBorder())
          customizeScrollBars(editor)
          editor.installPopupHandler(JupyterOutputConsoleViewPopupHandler)
        }
      }
    }
  }

  override fun doCreateConsoleEditor(): EditorEx {
    return (super.doCreateConsoleEditor() as EditorImpl).also { consoleEditor ->
      consoleEditor.scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
      setupTextConsole(notebookEditorImpl, consoleEditor)
    }
  }

  fun installFilters() {
    // Filters are computed under a read action off the EDT, then swapped in on the EDT; the job is
    // cancelled when this console is disposed.
    launchBackground {
      val filters = readAction { loadFilterList() }
      withContext(Dispatchers.EDT) {
        // Clearing first keeps repeated installFilters calls from stacking duplicate filters.
        clearMessageFilters()

        for (filter in filters) {
          addMessageFilter(filter)
        }

        // Re-runs the new filters over text already printed, so hyperlinks appear for output set
        // before the filters arrived.
        rehighlightHyperlinksAndFoldings()
      }
    }.cancelOnDispose(this)
  }

  protected open fun loadFilterList(): List<Filter> {
    return ConsoleViewUtil.computeConsoleFilters(project, this, allScope(project))
  }

  private fun setupTextConsole(editor: EditorImpl, consoleEditor: EditorImpl) {
    consoleEditor.foldingModel.addListener(object : FoldingListener {

      // Starts at -1 so the first fold pass that reports a height always triggers a revalidate.
      var oldHeight: Int = -1

      override fun onFoldProcessingEnd() {

        val newHeight = consoleEditor.preferredHeight

        // Revalidating only on a real change avoids relaying out the parent on fold passes that
        // leave the height as it was.
        if (oldHeight != newHeight) {

          oldHeight = newHeight

          parentComponent.revalidate()
        }
      }

    }, this)

    initOutputTextConsole(editor, consoleEditor, 5)
  }

  private fun customizeScrollBars(editor: EditorImpl) {
    val verticalScrollBar = editor.scrollPane.verticalScrollBar
    val horizontalScrollBar = editor.scrollPane.horizontalScrollBar

    verticalScrollBar.setScrollbarCursor()
    horizontalScrollBar.setScrollbarCursor()
  }

  private fun JScrollBar.setScrollbarCursor() {
    cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
  }

}
