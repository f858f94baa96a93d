/*
 * Builds a Python console tab whose history pane is an editor over a notebook-backed document.
 * Code sent through executeCode becomes a new code cell at the end of that document, and the last
 * cell is then submitted to the notebook's execution manager. The constructor assembles the
 * history viewer, the input editor and a variables panel into a splitter, and hands that splitter
 * to JupyterConsolePanel, which produces the tool-window Content. showPanel clears both editors,
 * appends a banner-printing cell and runs it in the background before returning that content.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterEditorHighlighter
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runUndoTransparentWriteAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.FoldingPopupManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.OnePixelDivider
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.border.CustomLineBorder
import com.intellij.ui.content.Content
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.console.PyCodeExecutor
import com.jetbrains.python.console.PyConsoleRootType
import com.jetbrains.python.console.PyConsoleUtil
import com.jetbrains.python.console.PythonConsoleView
import com.jetbrains.python.console.completion.PythonConsoleAutopopupBlockingHandler
import com.jetbrains.python.parsing.console.PythonConsoleData
import java.awt.BorderLayout
import java.util.Locale
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollBar

/**
 * The tab title wraps the given title in a bundle message, and the language passed up is Python.
 * PyCodeExecutor lets other Python actions push code here through executeCode.
 */
class JupyterConsoleView(project: Project, title: String, val originalNotebookFile: BackedNotebookVirtualFile) : LanguageConsoleImpl(project,
                                                                                                                                     JupyterBundle.message(
                                                                                                                                       "tab.title.JupyterConsole",
                                                                                                                                       title),
                                                                                                                                     PythonLanguage.getInstance()),
                                                                                                                PyCodeExecutor {

  val myJupyterConsoleActionHandler: JupyterConsoleActionHandler
  /**
   * Captured from the history viewer in init; the history highlighter and the input editor's
   * wrapped scheme both use it.
   */
  private var myScheme: EditorColorsScheme;

  /**
   * Set only when the history document has a file that takeIfBacked accepts; when it is null,
   * createInitialCellAndExecute does nothing.
   */
  val consoleNotebookFile: BackedNotebookVirtualFile?;
  val historyController = ConsoleHistoryController(PyConsoleRootType.getInstance(), "", this);

  /**
   * Holds the history viewer in its centre and the input editor (with any scrollbar) at its south
   * edge; setConsoleVisibility hides it as a whole.
   */
  var centerComponent: JComponent
  private var variablesPanel: PythonJupyterVariablesPanelWrapperForConsole
  private val mainContentPanel = JPanel(BorderLayout())
  private var consolePanel: JupyterConsolePanel
  var isConsoleVisible = true
    private set

  init {
    variablesPanel = PythonJupyterVariablesPanelWrapperForConsole(project, originalNotebookFile)
    Disposer.register(this, variablesPanel)
    // Installed here, inside the constructor, so history navigation works from the moment the view
    // exists.
    historyController.install()
    myScheme = historyViewer.colorsScheme
    consoleNotebookFile = FileDocumentManager.getInstance().getFile(historyViewer.document)?.let {
      BackedNotebookVirtualFile.takeIfBacked(it)
    }
    // Marking the console file as a Python console with IPython enabled lets code that checks
    // CONSOLE_KEY or PYTHON_CONSOLE_DATA handle it as a REPL.
    val consoleData = PythonConsoleData()
    consoleData.setIPythonEnabled(true)
    virtualFile.putUserData(PythonConsoleView.CONSOLE_KEY, true)
    virtualFile.putUserData(PyConsoleUtil.PYTHON_CONSOLE_DATA, consoleData)
    FoldingPopupManager.disableForEditor(historyViewer);
    // Binding the input editor to the notebook's origin file ties its code insight to that file
    // rather than to a separate scratch file.
    consoleNotebookFile?.originFile?.let { consoleEditor.setFile(it) }
    myJupyterConsoleActionHandler = JupyterConsoleActionHandler(this)
    consolePanel = JupyterConsolePanel(this)
    Disposer.register(this, consolePanel)
    centerComponent = createCenterComponent()
    centerComponent.layout = BorderLayout()
    // The scrollbar is looked up before any children are added, so it can only come from
    // createCenterComponent.
    val scrollbar = centerComponent.components.filterIsInstance<JScrollBar>().firstOrNull()
    centerComponent.add(historyViewer.component, BorderLayout.CENTER)
    // Without a scrollbar the input editor sits alone at the south edge. Otherwise the input
    // editor and the scrollbar are stacked top to bottom in one box, and that box takes the south
    // slot.
    if (scrollbar == null) {
      centerComponent.add(consoleEditor.component, BorderLayout.SOUTH)
    }
    else {
      val compositeSouthComponent = JPanel(null).apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(consoleEditor.component)
        add(scrollbar)
      }
      centerComponent.add(compositeSouthComponent, BorderLayout.SOUTH)
    }
    configureHistoryEditor()
    configureConsoleEditor()
    // The key keeps the divider position between sessions; 0.6 gives the console 60 percent of the
    // width by default.
    val splitter = OnePixelSplitter("JupyterConsoleView.splitterProportion", 0.6f)
    splitter.firstComponent = centerComponent
    splitter.secondComponent = variablesPanel
    splitter.isShowDividerControls = true
    splitter.isHonorComponentsMinimumSize = true
    mainContentPanel.add(splitter, BorderLayout.CENTER)
    consolePanel.setMainPanel(mainContentPanel)
  }

  /**
   * Both the view title and the tab's display name get the same formatted text, so the two never
   * disagree.
   */
  fun renameConsoleTab(newName: String) {
    title = JupyterBundle.message("tab.title.JupyterConsole", newName)
    consolePanel.content.displayName = JupyterBundle.message("tab.title.JupyterConsole", newName)
  }

  fun setConsoleVisibility(visible: Boolean) {
    isConsoleVisible = visible
    consolePanel.toggleToolbarVisibility(isConsoleVisible)
    centerComponent.isVisible = visible
  }

  /**
   * The banner cell is inserted before the content is created, so the tab opens with that cell
   * already in the document.
   */
  fun showPanel(): Content {
    createInitialCellAndExecute()
    return consolePanel.createContent()
  }

  /**
   * Appends one code cell to the end of the notebook document shown in the given editor, which
   * defaults to the history viewer. It logs an error and returns when there is no editor, no
   * backed file or no view provider. It returns silently when no edit helper exists or when
   * makeCell yields null.
   */
  @RequiresEdt
  private fun addNewCell(code: String, editor: Editor? = historyViewer) {
    if (editor == null) {
      logger<JupyterConsoleView>().error("Jupyter Editor not found")
      return
    }

    val jupyterFile = (editor as? EditorEx)?.virtualFile?.let {
      BackedNotebookVirtualFile.takeIfBacked(it)
    }
    if (jupyterFile == null) {
      logger<JupyterConsoleView>().error("Virtual File for Jupyter Console Editor not found")
      return
    }

    val viewProvider = PsiManager.getInstance(project).findViewProvider(jupyterFile.file)
    if (viewProvider == null) {
      logger<JupyterConsoleView>().error("View Provider for Jupyter Console Editor file not found")
      return
    }

    val cellLines = NotebookCellLinesEditHelper.get(editor) ?: return

    val cellType = CellType.CODE
    // For example, CODE becomes "code" and then "Code" for the command label.
    val cellTypeName = cellType.name.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    val commandName = JupyterBundle.message("add.cell.command.name", cellTypeName)

    val cell = cellLines.makeCell(code, cellType) ?: return

    // Running the edit as a named write command over the notebook PSI file gives it a label and
    // groups the insertion with the scroll.
    WriteCommandAction.writeCommandAction(project, *arrayOf(viewProvider.getPsi(JupyterLanguage))).withName(commandName).run<Throwable> {
      // The position passed is cellsCount, one past the last cell, so the new cell always lands at
      // the end.
      with(NotebookCellLinesDocumentUtils) { editor.document.insertCells(
        NotebookCellLines.get(editor as Editor),
        cell,
        jupyterFile.notebook.cellsCount()
      ) }
      // The end of the document is the end of the new cell, so the view scrolls to show it.
      val lastPosition = editor.offsetToLogicalPosition(editor.document.textLength)
      editor.scrollingModel.scrollTo(lastPosition, ScrollType.CENTER_UP)
    }

    // Committing on the EDT brings the PSI in line with the inserted text before any later step
    // reads it.
    invokeAndWaitIfNeeded {
      runWriteAction {
        PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      }
    }

  }

  val content: Content
    get() = consolePanel.content

  /**
   * Action updates for this view run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * Null, empty or whitespace-only code is ignored, and the editor argument is not used.
   * trimIndent strips shared indentation, so "  a\n  b" is sent as "a\nb". The caller blocks until
   * the cell is added and its task is submitted.
   */
  override fun executeCode(code: String?, e: Editor?) {
    if (code.isNullOrBlank()) return
    runBlockingMaybeCancellable {
      addNewCell(code.trimIndent())
      executeLastCell();
    }
  }

  /**
   * The history editor comes from JupyterConsoleService for its active notebook file, and creation
   * fails with an error if that file is missing. Undo is disabled for the document, so console
   * output never enters the undo stack.
   */
  override fun doCreateHistoryEditor(): EditorEx {
    return service<JupyterConsoleService>().createConsoleHistoryEditor(project,
                                                                       service<JupyterConsoleService>().activeNotebookFile
                                                                       ?: error("JupyterConsoleView: Jupyter Editor not found"), this)
      .also { UndoUtil.disableUndoFor(it.editor.document) }.editor as EditorEx
  }

  /**
   * The documents are cleared without recording undo, and the history document is committed before
   * the banner cell is added. Only then does execution start in the background, flagged as the
   * initial run.
   */
  private fun createInitialCellAndExecute() {
    if (consoleNotebookFile == null) return
    runUndoTransparentWriteAction {
      historyViewer.document.setText("")
      consoleEditor.document.setText("")
    }
    runWriteAction {
      PsiDocumentManager.getInstance(project).commitDocument(historyViewer.document)
    }
    addNewCell(STARTING_STRING)

    launchBackground {
      executeLastCell(true)
    }
  }

  /**
   * Code analysis highlighting is switched off for the history file; nothing changes when no PSI
   * file exists for its document.
   */
  private fun configureHistoryEditor() {
    val editor = applyHistoryEditorSettings()

    val document = editor.document
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)

    if (psiFile != null)
      DaemonCodeAnalyzer.getInstance(project).setHighlightingEnabled(psiFile, false)
  }

  private fun applyHistoryEditorSettings(): EditorEx {
    val editor = historyViewer
    // Renderer mode turns the history pane into a display of past cells rather than an input.
    editor.setRendererMode(true)
    val project = editor.project
    editor.setHighlighter(JupyterEditorHighlighter(project, consoleNotebookFile?.file, myScheme))

    editor.putUserData(ConsoleViewUtil.EDITOR_IS_CONSOLE_HISTORY_VIEW, true)

    editor.settings.apply {
      isLineMarkerAreaShown = true
      isLineNumbersShown = false
      // The extra page at the bottom leaves room below the last cell so it can be scrolled up
      // toward the centre.
      isAdditionalPageAtBottom = true
      isUseSoftWraps = true
    }
    return editor
  }

  private fun configureConsoleEditor(): EditorEx {
    val editor = consoleEditor
    editor.colorsScheme = JupyterConsoleColorScheme(myScheme)
    
    // The placeholder names the first shortcut of the run-cell action. If that action has no
    // shortcut, it falls back to the plain prompt text.
    val shortcuts = ActionManager.getInstance().getAction("NotebookRunCellSelectBelowAction").shortcutSet.shortcuts
    val placeholderText = shortcuts.firstOrNull()?.let {
      val shortcutText = KeymapUtil.getShortcutText(it)
      JupyterBundle.message("toolwindow.console.prompt.with.shortcut.placeholder", shortcutText)
    } ?: JupyterBundle.message("toolwindow.console.prompt.placeholder")
    editor.setPlaceholder(placeholderText)
    editor.setShowPlaceholderWhenFocused(true)
    
    // A one-pixel top border separates the input editor from the history above it.
    editor.component.border = CustomLineBorder(OnePixelDivider.BACKGROUND, 1, 0, 0, 0)
    editor.settings.isLineMarkerAreaShown = true

    // The REPL_KEY marker is set on the input editor so the autopopup handler treats it as a
    // console.
    consoleEditor.putUserData<Any>(PythonConsoleAutopopupBlockingHandler.REPL_KEY, Any())
    return editor
  }

  /**
   * Executes whatever cell is last in the history viewer, so it relies on addNewCell having just
   * appended one. An interval pointer tracks that cell through later edits, and the task carries
   * both the console file and the original notebook. Only the initial run attaches a completion
   * callback, which schedules a follow-up closure on the EDT.
   */
  private suspend fun executeLastCell(isInitialExecution: Boolean = false) {
    val historyViewerEditor = historyViewer;
    val lastCell = NotebookCellLines.get(historyViewerEditor).intervals.last();
    val cellPointer = NotebookIntervalPointerFactory.get(historyViewerEditor).create(lastCell)
    val task = JupyterConsoleKernelCellTask(
      cellPointer,
      consoleNotebookFile!!,
      originalNotebookFile,
      project
    )
    val waiter = JupyterExecutionManager.getInstance(project, originalNotebookFile).submitTask(task);
    if (isInitialExecution) {
      waiter.invokeOnCompletion {
        launchEdt(JupyterConsoleViewExecuteLastCellClosure2x1(this))
      }
    }
  }

  companion object {
    /**
     * IPython code that prints the kernel banner; it is the first cell every console run shows.
     */
    private const val STARTING_STRING = "print(get_ipython().banner)"
  }
}
