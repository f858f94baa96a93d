/*
 * Wraps a TextEditor as a notebook file editor that delegates to it every TextEditor call it does
 * not override. On top of that it adds an optional toolbar above the text component, reports the
 * origin file for backed files, and saves and restores which markdown sections are folded as part
 * of the editor state. Instances come only from the companion factories, which tie the wrapped
 * editor's lifetime to the wrapper through Disposer. On a remote dev host, mode listeners and
 * fold-state handling are skipped.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.codeHighlighting.BackgroundEditorHighlighter
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.idea.AppMode
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.editor.settings.JUPYTER_DS_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterDSSettingsChangeListener
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorModeListenerAdapter
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.fileEditor.FileEditorWithTextEditors
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel

import javax.swing.JComponent

@Suppress("UnstableApiUsage")
class JupyterFileEditor private constructor(
  private val textEditor: TextEditor,
) : TextEditor by textEditor, JupyterDSSettingsChangeListener, FileEditorWithTextEditors {

  /**
   * Lazy, so the toolbar is built only when the panel or a balloon method first needs it.
   */
  private val toolbar by lazy { JupyterFileEditorToolbar(textEditor.editor.contentComponent) }

  // Notebooks opened in viewer mode get no toolbar
  private val shouldHaveToolbar: Boolean by lazy { !JupyterConsoleUtil.isNotebookViewerMode(textEditor.editor) }

  /**
   * Built on the first getComponent call, with the wrapped text component in the centre and the
   * toolbar on top unless the notebook is in viewer mode.
   */
  private val jComponent: Lazy<BorderLayoutPanel> = lazy {
    JBUI.Panels.simplePanel(textEditor.component).apply {
      if (shouldHaveToolbar) addToTop(toolbar)
    }
  }

  init {
    if (!AppMode.isRemoteDevHost()) {
      NotebookEditorModeListenerAdapter.setupForEditor(editor)
    }
  }

  /**
   * Null in viewer mode, matching the panel, which then has no toolbar.
   */
  val jupyterFileEditorToolbar: JupyterFileEditorToolbar?
    get() = if (shouldHaveToolbar) toolbar else null

  override fun getComponent(): JComponent = jComponent.value

  override fun isModified(): Boolean = textEditor.isModified

  /**
   * For a BackedVirtualFile this reports the origin file, while getNotebookFile returns the
   * wrapped editor's file unchanged.
   */
  override fun getFile(): VirtualFile {
    return textEditor.file.let {
      when (it) {
        is BackedVirtualFile -> it.originFile
        else -> it
      }
    }
  }

  override fun getEmbeddedEditors(): List<Editor> = listOf(textEditor.editor)

  fun getNotebookFile(): VirtualFile = textEditor.file

  override fun getBackgroundHighlighter(): BackgroundEditorHighlighter? = textEditor.backgroundHighlighter

  override fun getStructureViewBuilder(): StructureViewBuilder? = textEditor.structureViewBuilder

  override fun getState(level: FileEditorStateLevel): FileEditorState {
    if (AppMode.isRemoteDevHost()) return textEditor.getState(level)
    // Assumes an inlay manager is attached to the editor; if none is found, the not-null assertion
    // throws.
    val manager = editor.let(NotebookCellInlayManager::get)!!
    // Keeps the positions of markdown cells whose section is folded, e.g. cells [code, folded md,
    // md, folded md] give [1, 3].
    val collapsedSections = manager.cells.mapIndexed { ind, cell ->
      if (cell.type == NotebookCellLines.CellType.MARKDOWN) {
        val markdownExtension = cell.getExtension(MarkdownEditorCell::class)
        if (markdownExtension?.sectionFolded?.get() == true) ind else null
      }
      else null
    }.filterNotNull()
    // The third list is always empty here.
    return JupyterEditorState(textEditor.getState(level), collapsedSections, emptyList())
  }

  override fun setState(state: FileEditorState) {
    setState(state, false)
  }

  /**
   * Restores the text state first, then folds each markdown cell whose index was saved and unfolds
   * every other markdown cell. Fold positions are plain indices, so if the cells changed since
   * saving, folds land on whatever cells now sit there. Any other state type is passed straight to
   * the text editor.
   */
  override fun setState(state: FileEditorState, exactState: Boolean) {
    if (AppMode.isRemoteDevHost()) {
      textEditor.setState(state, exactState)
      return
    }
    when (state) {
      is JupyterEditorState -> {
        textEditor.setState(state.textEditorState, exactState)
        val manager = editor.let(NotebookCellInlayManager::get)!!

        manager.cells.forEachIndexed { ind, cell ->
          if (cell.type == NotebookCellLines.CellType.MARKDOWN) {
            val collapsedSections = state.collapsedSections.toSet()
            val markdownExtension = cell.getExtension(MarkdownEditorCell::class)

            if (ind in collapsedSections) markdownExtension?.fold() else markdownExtension?.unfold()
          }
        }
      }
      else -> textEditor.setState(state, exactState)
    }
  }

  /**
   * Settings changes have no effect on this editor.
   */
  override fun settingsChanged(before: JupyterDSSettings, after: JupyterDSSettings): Unit = Unit

  fun showErrorBalloonForKernelComboBoxAction(@NlsContexts.DialogMessage text: String) = toolbar.showErrorBalloonForKernelComboBoxAction(text)

  fun showServerBalloon(@NlsContexts.DialogMessage text: String, style: com.intellij.jupyter.core.jupyter.ui.BalloonStyle) = toolbar.showErrorBalloonForKernelComboBoxAction(text, style)

  override fun dispose() = Unit

  companion object {
    fun createJupyterFileEditor(project: Project, textEditor: TextEditor): JupyterFileEditor {
      val editor = JupyterFileEditor(textEditor)
      // Disposing the wrapper also disposes the wrapped text editor.
      Disposer.register(editor, textEditor)

      try {
        // Viewer-mode notebooks get neither custom menus nor the settings subscription.
        if (!JupyterConsoleUtil.isNotebookViewerMode(textEditor.editor)) {
          val editorEx = editor.editor as? EditorEx
          if (editorEx != null) {
            editorEx.setContextMenuGroupId("JupyterEditorPopupActions")
            val gutterActionGroup = ActionManager.getInstance().getAction("JupyterEditorGutterPopupActions")
            if (gutterActionGroup is ActionGroup) {
              editorEx.gutterComponentEx.setGutterPopupGroup(gutterActionGroup)
            }
          }

          // The connection is owned by the wrapper, so it is dropped when the wrapper is disposed.
          project.messageBus.connect(editor).subscribe(JUPYTER_DS_SETTINGS_TOPIC, editor)
        }
        return editor
      }
      catch (err: Throwable) {
        // If setup throws, the half-built wrapper and its text editor are disposed, and a failure
        // during disposal is attached to the original error as suppressed before that error is
        // rethrown.
        try {
          Disposer.dispose(editor)
        }
        catch (e: Throwable) {
          err.addSuppressed(e)
        }

        throw err
      }
    }

    /**
     * Creates a [JupyterFileEditor] for console history on top of an already existing [TextEditor].
     */
    fun createConsoleHistoryJupyterFileEditor(originalEditor: TextEditor): JupyterFileEditor {
      // Unlike the notebook factory, this one installs no menus and subscribes to nothing.
      val editor = JupyterFileEditor(originalEditor)
      Disposer.register(editor, originalEditor)
      return editor
    }
  }
}
