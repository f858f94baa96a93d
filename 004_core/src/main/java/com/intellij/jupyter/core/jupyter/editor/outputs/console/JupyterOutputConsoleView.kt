/*
 * Extends the platform console view to show a notebook's text outputs inside a notebook editor,
 * with subclasses filling it through setContent. The console's inner editor is built lazily:
 * doCreateConsoleEditor sets its scrolling, Escape shortcut, folding relayout and text-console
 * setup, and the first getComponent call afterwards strips the border, fixes scrollbar cursors and
 * installs the popup handler. installFilters loads link filters on a background coroutine and
 * applies them on the EDT, and that job is cancelled when the view is disposed.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.console

import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterOutputConsoleDefocusOnEscapeAction
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.r.inlays.components.initOutputTextConsole
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.cancelOnDispose
import java.awt.Cursor
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JScrollBar
import javax.swing.JScrollPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Console view used to show text outputs inside a notebook editor.
 */
abstract class JupyterOutputConsoleView<KeyT : NotebookOutputDataKey>(
    val notebookEditorImpl: EditorImpl,
    val parentComponent: TextOutputComponentBase<KeyT>
) : ConsoleViewImpl(notebookEditorImpl.project!!, GlobalSearchScope.allScope(notebookEditorImpl.project!!), true, false) {
    // The console editor is created lazily by `super.getComponent()`,
    //   so it is customized right after its creation.
    override fun getComponent(): JComponent {
        // The editor is null only until the first super.getComponent call creates it, so the
        // border, scrollbar and popup setup below runs once and not on every call.
        val needToUpdateBorder = editor == null
        val component = super.getComponent()

        if (needToUpdateBorder) {
            (editor as? EditorImpl)?.let { editorImpl ->
                editorImpl.scrollPane.border = BorderFactory.createEmptyBorder()

                customizeScrollBars(editorImpl)

                editorImpl.installPopupHandler(JupyterOutputConsoleViewPopupHandler)
            }
        }

        return component
    }

    override fun doCreateConsoleEditor(): EditorEx {
        val consoleEditor = super.doCreateConsoleEditor() as EditorImpl

        // The vertical scrollbar appears only when the output is taller than the visible area.
        consoleEditor.scrollPane.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED

        setupTextConsole(notebookEditorImpl, consoleEditor)

        // The Escape shortcuts from the active keymap are bound to the console editor's component,
        // so pressing Escape while focus is in the output runs the defocus action.
        val action = JupyterOutputConsoleDefocusOnEscapeAction(consoleEditor)
        action.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("EditorEscape"),
                                         consoleEditor.component)

        return consoleEditor
    }

    abstract fun setContent(outputDataKey: KeyT)

    fun installFilters() {
        // Computing filters can be slow, so it runs in the background, and only the filter list
        // changes happen on the EDT; the job is cancelled when this view is disposed.
        launchBackground {
            val filters = loadFilterList()

            withContext(Dispatchers.EDT) {
                // Existing filters are cleared first, so calling installFilters again replaces the
                // set instead of adding duplicates.
                clearMessageFilters()
                for (f in filters) {
                    addMessageFilter(f)
                }
                // Text that was printed before the filters arrived is scanned again, so it also
                // gets the new hyperlinks and foldings.
                rehighlightHyperlinksAndFoldings()
            }
        }.cancelOnDispose(this)
    }

    /**
     * By default, filters are computed over the whole project scope; subclasses can override this
     * to supply a different list.
     */
    protected open suspend fun loadFilterList(): List<Filter> =
      ConsoleViewUtil.computeConsoleFilters(project, this, GlobalSearchScope.allScope(project))

    private fun setupTextConsole(editor: EditorImpl, consoleEditor: EditorImpl) {
        // Passing this view as the parent disposable removes the listener when the view is
        // disposed.
        consoleEditor.foldingModel.addListener(object : FoldingListener {
            override fun onFoldProcessingEnd() {
                // Folding changes the console height, so the layout is refreshed
                consoleEditor.component.revalidate()
                // Revalidating the view's own component, and not only the inner editor, lets the
                // surrounding notebook layout pick up the new height.
                component.revalidate()
            }
        }, this)

        initOutputTextConsole(editor, consoleEditor, 5)
    }

    private fun customizeScrollBars(editor: EditorImpl) {
        val verticalScrollBar = editor.scrollPane.verticalScrollBar
        val horizontalScrollBar = editor.scrollPane.horizontalScrollBar

        setScrollbarCursor(verticalScrollBar)
        setScrollbarCursor(horizontalScrollBar)
    }

    private fun setScrollbarCursor(scrollBar: JScrollBar) {
        // Sets an explicit arrow cursor so the scrollbars do not inherit a cursor from their
        // parent component.
        scrollBar.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
    }
}
