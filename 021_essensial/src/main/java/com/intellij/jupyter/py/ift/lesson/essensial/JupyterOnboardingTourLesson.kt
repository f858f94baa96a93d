/*
 * Defines an interactive onboarding lesson that walks the user through a Jupyter notebook: running
 * a pandas cell, viewing its output, adding cells, code completion, plotting, splitting cells,
 * Search Everywhere, debugging and fixing a bug. Before the lesson runs, prepare reloads the SDK's
 * package list and records whether pandas and matplotlib are missing, and those flags decide
 * whether the install-package tasks are added. lessonContent then chains the task groups in a
 * fixed order, and each group depends on the cell text left by the previous one. UI settings that
 * the lesson forces on are saved first and written back in onLessonEnd.
 */
package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.icons.AllIcons
import com.intellij.ide.IdeBundle
import com.intellij.ide.ui.UISettings
import com.intellij.ide.util.gotoByName.GotoActionModel
import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunAllBelowAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImagePanel
import com.intellij.jupyter.py.debugger.JupyterDebugAction
import com.intellij.jupyter.py.ift.JupyterLessonsBundle
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebooksVisualizationIcons
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionMenuItem
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.python.featuresTrainer.ift.PythonLessonsBundle
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.UIBundle
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.PyBundle
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.sdk.pythonSdk

import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyEvent

import kotlin.ranges.IntRange

import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.Nls

import training.dsl.LearningBalloonConfig
import training.dsl.LessonContext
import training.dsl.LessonUtil
import training.dsl.TaskContext
import training.dsl.TaskRuntimeContext
import training.dsl.dropMnemonic
import training.dsl.highlightButtonById
import training.dsl.highlightOldDebugActionsToolbar
import training.dsl.parseLessonSample
import training.dsl.proceedLink
import training.dsl.proposeRestoreForInvalidText
import training.dsl.showBalloonOnHighlightingComponent
import training.dsl.showInvalidDebugLayoutWarning
import training.dsl.waitSmartModeStep
import training.learn.course.KLesson
import training.learn.lesson.general.run.clearBreakpoints
import training.learn.lesson.general.run.toggleBreakpointTask
import training.ui.LearningUiHighlightingManager
import training.util.LessonEndInfo
import training.util.getActionById

/**
 * Keeps mutable state that carries over from prepare into the lesson content and from
 * checkUiSettings into onLessonEnd.
 */
class JupyterOnboardingTourLesson : KLesson("jupyter.onboarding", JupyterLessonsBundle.message("jupyter.onboarding.lesson.name", LessonUtil.productName)) {

  /**
   * Assigned only while it is still null, so the popup position from the first run of the Search
   * Everywhere task is kept if that task starts again.
   */
  private var backupPopupLocation: Point? = null

  /**
   * The leading "#%%" marker makes the parsed sample a single notebook cell, and the later tasks
   * type their code after it.
   */
  private val oneCellCode = """
    #%%
    import pandas as pd

    kernel_stats = pd.read_csv('data/libraries_by_python_version.csv')
    kernel_stats
    """.trimIndent()

  /**
   * Both flags start as true, so when prepare returns early without an SDK, the install tasks for
   * both packages stay in the lesson.
   */
  private var installPandasTasksRequired = true
  private var installMatplotlibTasksRequired = true

  /**
   * These defaults equal the values that checkUiSettings forces, so onLessonEnd writes back
   * unchanged values when no change was made.
   */
  private var hideToolStripesPreference = false
  private var showMainToolbarPreference = true

  override val sampleFilePath = "notebook.ipynb"

  /**
   * The package list is reloaded under a blocking, cancellable call so that installedPackages is
   * current before the two flags are computed. Without an SDK the error is logged and the flags
   * keep their defaults.
   */
  override fun prepare(project: Project) {
    val sdk = project.pythonSdk
    if (sdk == null) {
      thisLogger().error("Python SDK is not configured")
      return
    }

    runBlockingCancellable {
      PythonPackageManager.forSdk(project, sdk).reloadPackages()
    }

    installPandasTasksRequired = !isPackageInstalled(project, "pandas")
    installMatplotlibTasksRequired = !isPackageInstalled(project, "matplotlib")
  }

  /**
   * Checks for an exact name match in the installed package list. The installation task also polls
   * it on a timer until the package appears. It returns false when there is no SDK.
   */
  private fun isPackageInstalled(project: Project, packageName: String): Boolean {
    val sdk = project.pythonSdk
    if (sdk == null) {
      thisLogger().error("Python SDK is not configured")
      return false
    }

    val packageManager = PythonPackageManager.forSdk(project, sdk)
    return packageManager.installedPackages.any { it.name == packageName }
  }

  /**
   * Switches the notebook editor to edit mode before the lesson places the caret in the sample
   * text.
   */
  override fun beforeCaretApplied(editor: Editor) {
    editor.setMode(NotebookEditorMode.EDIT)
  }

  /**
   * Clearing breakpoints first means the later breakpoint task starts with none set. The cell task
   * groups must stay in this order, because each one places carets on text typed by the one before
   * it.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareRuntimeTask {
      LessonUtil.hideStandardToolwindows(project)
    }
    clearBreakpoints()

    checkUiSettings()

    firstCellTasks()
    secondCellTasks()
    thirdCellTasks()
    debugAndFixTasks()

    addFinishInformers()
  }

  /**
   * The condition is read from the current UISettings when the lesson content is built. The
   * runtime step saves the user's values before forcing tool stripes visible and the new main
   * toolbar on, and fireUISettingsChanged makes the UI apply the change. The else branch adds two
   * empty tasks in place of the notice and the settings change.
   */
  private fun LessonContext.checkUiSettings() {
    showInvalidDebugLayoutWarning()

    if (uiSettings.hideToolStripes || !uiSettings.showNewMainToolbar) {
      task {
        text(JupyterLessonsBundle.message("jupyter.onboarding.change.ui.settings"))
        proceedLink()
      }

      prepareRuntimeTask {
        hideToolStripesPreference = uiSettings.hideToolStripes
        showMainToolbarPreference = uiSettings.showNewMainToolbar

        uiSettings.hideToolStripes = false
        uiSettings.showNewMainToolbar = true
        uiSettings.fireUISettingsChanged()
      }
    }
    else {
      task { }
      task { }
    }
  }

  private fun LessonContext.addFinishInformers() {
    text(JupyterLessonsBundle.message("jupyter.onboarding.congratulations"))
  }

  /**
   * The short pause lets the notebook editor settle. The caret is placed in a later invokeLater
   * call under a non-modal state, so it runs after setSample has replaced the document.
   */
  private fun LessonContext.firstCellTasks() {
    waitBeforeContinue(500)

    val sampleOne = parseLessonSample(oneCellCode)

    prepareRuntimeTask {
      setSample(sampleOne, false)
      taskInvokeLater(ModalityState.nonModal()) {
        caret("kernel_stats")
      }
    }

    installPandasTasks()

    // Completes when an ActionButton bound to the OpenDSTableInDataView action is found, and that
    // button is then fully highlighted. If the sample text changes, the lesson restores it.
    task {
      text(JupyterLessonsBundle.message("jupyter.onboarding.run.first.sample", action("NotebookRunCellAction")))

      val needToFindButton = getActionById("OpenDSTableInDataView")
      triggerAndFullHighlight().component { ui: ActionButton -> ui.action == needToFindButton }
      LessonUtil.restoreIfModified(sampleOne)
    }

    // Keeps the data-view button highlighted and waits for the SciView tool window to become
    // visible. A missing window counts as not visible.
    task {
      rehighlightPreviousUi = true
      text(JupyterLessonsBundle.message("jupyter.onboarding.open.results.in.tool.window", icon(AllIcons.Toolwindows.ToolWindowDataView)))
      stateCheck {
        ToolWindowManager.getInstance(project).getToolWindow("SciView")?.isVisible ?: false
      }
      LessonUtil.restoreIfModified(sampleOne)
    }

    // Passes only when the SciView window exists and is hidden, so a missing window never
    // completes the step.
    task {
      text(JupyterLessonsBundle.message("jupyter.onboarding.return.to.notebook", action("HideActiveWindow")))
      stateCheck {
        ToolWindowManager.getInstance(project).getToolWindow("SciView")?.let { !it.isVisible } ?: false
      }
    }

    highlightButtonById("NotebookInsertCodeCellAction")
    task {
      LessonUtil.restoreIfModified(sampleOne)

      val icon = JupyterCoreIcons.CodeCell
      text(JupyterLessonsBundle.message("jupyter.onboarding.insert.second.cell",
                        action("NotebookInsertCodeCellAction"), icon(icon), LessonUtil.actionName("NotebookInsertCodeCellAction")))
      // The sample starts as one cell, so a count of two intervals means the user has inserted the
      // second cell.
      stateCheck {
        NotebookCellLines.get(editor).intervals.size == 2
      }
    }
    prepareRuntimeTask {
      LearningUiHighlightingManager.clearHighlights()
    }
  }

  /**
   * Skipped when prepare found pandas already installed. The caret search text lands the caret
   * inside the word pandas on the import line, where the intention list offers the install fix.
   */
  private fun LessonContext.installPandasTasks() {
    if (!installPandasTasksRequired) return
    prepareRuntimeTask {
      jupyterCaret("ndas as pd")
    }
    installPackageTasks("pandas", JupyterLessonsBundle.message("jupyter.onboarding.install.pandas",
                                                      strong("pandas"), code("pandas"), action("ShowIntentionActions")))
  }

  /**
   * Chains three steps. First the user picks the install entry from the intention list. Then the
   * status bar TextPanel shows the installing message. Finally a timer polls isPackageInstalled
   * until the package is present. waitUntilInstallIsDone then waits for indexing.
   */
  private fun LessonContext.installPackageTasks(packageName: String, @Language("HTML") @Nls installDescriptionMessage: String) {
    task {
      text(installDescriptionMessage)

      val installLinkName = PyBundle.message("python.unresolved.reference.inspection.install.package", packageName)
      triggerAndBorderHighlight().listItem { item -> item.toString().contains(installLinkName) }
      LessonUtil.restoreIfModifiedOrMovedIncorrectly(packageName)
    }

    task {
      val installingMessage = PyBundle.message("python.packaging.progress.text.installing.specific.package", packageName)
      text(JupyterLessonsBundle.message("jupyter.onboarding.confirm.package.installation", LessonUtil.rawEnter()))
      // The text may be null, so the comparison with true treats a null text as no match.
      triggerAndBorderHighlight().component { ui: TextPanel -> ui.text?.contains(installingMessage) == true }
    }

    task {
      text(JupyterLessonsBundle.message("jupyter.onboarding.wait.pandas.installation"))
      timerCheck {
        isPackageInstalled(project, packageName)
      }
    }

    waitUntilInstallIsDone()
  }

  /**
   * Types the plot call with an empty column key, kernel_stats[''], which the completion step
   * later fills with total_count.
   */
  private fun LessonContext.secondCellTasks() {
    waitBeforeContinue(1000)

    task {
      type("""
        import matplotlib.pyplot as plt

        plt.pie(kernel_stats[''], labels=kernel_stats['library'])""".trimIndent())
    }

    installMatplotlibTasks()

    prepareRuntimeTask {
      LearningUiHighlightingManager.clearHighlights()
      // The search text begins with the closing quote, so the caret lands between the two quotes
      // of ''.
      jupyterCaret("'], labels=")
    }

    task {
      text(JupyterLessonsBundle.message("jupyter.onboarding.second.cell.intro"))
      text(JupyterLessonsBundle.message("jupyter.onboarding.start.completion",
                                        code("total_count"), action("CodeCompletion")))
      triggerAndBorderHighlight().listItem { item -> item.toString().contains("total_count") }
      proposeRestoreForInvalidText("total_count")
    }

    task {
      text(JupyterLessonsBundle.message("jupyter.onboarding.finish.completion",
                                        code("total_count"), action("EditorChooseLookupItem")))
      // Checks the whole document text, so the step passes once the completed key appears
      // anywhere.
      stateCheck {
        val text = editor.document.text
        text.contains("kernel_stats['total_count']")
      }
      restoreByUi()
    }

    // The rectangle is computed in before, at task start, from the current document. It spans from
    // the import line to the end of the pie call, with 3 pixels of padding on each side and one
    // extra line height. For example, a start of (10,100), an end of (250,120) and a line height
    // of 20 give Rectangle(7,100,246,40).
    task {
      var rectangle: Rectangle? = null
      before {
        val charsSequence = editor.document.charsSequence
        val startOffset = charsSequence.indexOf("import matplotlib")
        val endOffset = charsSequence.indexOf("labels=kernel_stats['library'])") + "labels=kernel_stats['library'])".length
        val startPoint = editor.offsetToXY(startOffset)
        val endPoint = editor.offsetToXY(endOffset)
        rectangle = Rectangle(startPoint.x - 3, startPoint.y, endPoint.x - startPoint.x + 6,
                              endPoint.y - startPoint.y + editor.lineHeight)
      }
      triggerAndBorderHighlight().componentPart { _: EditorComponentImpl -> rectangle }
    }
    highlightButtonById("NotebookRunCellSelectBelowAction")
    val runAndInsertText = dropMnemonic(JupyterBundle.message("action.NotebookRunCellSelectBelowAction.text"))
    actionTask("NotebookRunCellSelectBelowAction") {
      JupyterLessonsBundle.message("jupyter.onboarding.run.and.select.below", strong(runAndInsertText),
                                   icon(NotebooksVisualizationIcons.RunAndSelect), action(it))
    }
    // Completes once an ImagePanel, the rendered plot output, appears anywhere in the UI.
    task {
      triggerAndBorderHighlight().component { _: ImagePanel -> true }
    }
  }

  /**
   * Skipped when matplotlib was already present. The caret lands inside the word matplotlib on the
   * import line.
   */
  private fun LessonContext.installMatplotlibTasks() {
    if (!installMatplotlibTasksRequired) return
    prepareRuntimeTask {
      jupyterCaret("plotlib.pyplot as plt")
    }
    installPackageTasks("matplotlib", JupyterLessonsBundle.message("jupyter.onboarding.install.matplotlib",
                                                         strong("matplotlib"), action("ShowIntentionActions")))
  }

  /**
   * The first key uses a hyphen, 'kernel-python 3.4', while the second uses an underscore. The
   * later fix task waits for the hyphen to be changed to 'kernel_python 3.4'.
   */
  private fun LessonContext.thirdCellTasks() {
    task {
      type("""
        def average_for_34_and_35(r):
          return (r['kernel-python 3.4'] + r['kernel_python 3.5']) / 2

        kernel_stats.apply(average_for_34_and_35, axis=1)""".trimIndent())
    }

    task {
      val textToFind = "kernel_stats.apply"
      // Highlights one line from the start of kernel_stats.apply to its end. When the text is
      // absent it returns null, so nothing is highlighted.
      triggerAndBorderHighlight().componentPart { ui: EditorComponentImpl ->
        val offset = ui.editor.document.charsSequence.indexOf(textToFind)
        if (offset < 0) return@componentPart null
        val startPoint = ui.editor.offsetToXY(offset)
        val endPoint = ui.editor.offsetToXY(offset + textToFind.length)
        Rectangle(startPoint.x, startPoint.y, endPoint.x - startPoint.x, ui.editor.lineHeight)
      }
    }

    val splitItemText = dropMnemonic(JupyterBundle.message("action.NotebookSplitCellAction.text"))
    // The caret is put at the start of the apply call, so splitting there moves the function and
    // the call into separate cells. The menu item is matched by its label with the mnemonic
    // removed.
    task {
      before {
        jupyterCaret("kernel_stats.apply")
      }

      text(JupyterLessonsBundle.message("jupyter.onboarding.third.cell.intro"))
      text(JupyterLessonsBundle.message("jupyter.onboarding.right.click.for.split", strong(splitItemText)))
      triggerAndFullHighlight { usePulsation = true }.component { ui: ActionMenuItem ->
        ui.text?.contains(splitItemText) == true
      }
    }
    actionTask("NotebookSplitCellAction") {
      restoreByUi()
      JupyterLessonsBundle.message("jupyter.onboarding.apply.split", strong(splitItemText))
    }

    // The task passes when any ExtendableTextField appears, which here is the Search Everywhere
    // input that the message tells the user to open with Shift.
    task {
      before {
        jupyterCaret("def average_for_34_and_35(r)")
      }
      text(JupyterLessonsBundle.message("jupyter.onboarding.invoke.search.everywhere", LessonUtil.rawKeyStroke(KeyEvent.VK_SHIFT)))

      triggerAndBorderHighlight().component { _: ExtendableTextField -> true }
    }
    task {
      before {
        if (backupPopupLocation == null) {
          backupPopupLocation = LessonUtil.adjustPopupPosition(this, "search.everywhere.popup")
        }
      }
      val s = IdeBundle.message("searcheverywhere.accessible.name")
      text(JupyterLessonsBundle.message("jupyter.onboarding.start.typing.run.below",
                                        strong(s), strong("run below")))
      // Only list entries that wrap a NotebookRunAllBelowAction match. Any other entry type gives
      // false.
      triggerAndBorderHighlight().listItem { item -> (item as? GotoActionModel.MatchedValue)?.value?.let {
        (it as? GotoActionModel.ActionWrapper)?.action is NotebookRunAllBelowAction
      } ?: false }
    }
    actionTask("NotebookRunAllBelowAction") {
      JupyterLessonsBundle.message("jupyter.onboarding.press.run.below", LessonUtil.rawEnter(), strong("run"), strong("below"))
    }
  }

  /**
   * The breakpoint's logical position is resolved at runtime from the first "return (r[" in the
   * document. The lambda passed to toggleBreakpointTask reads the variable later, so it sees this
   * updated value rather than (0, 0).
   */
  private fun LessonContext.debugAndFixTasks() {
    task {
      text(JupyterLessonsBundle.message("jupyter.onboarding.debug.introduction"))
      proceedLink()
    }

    var logicalPositionOfHighlightedStringForBreakpoints = LogicalPosition(0, 0)
    prepareRuntimeTask {
      val text = editor.document.text
      val offset = text.indexOf("return (r[")
      logicalPositionOfHighlightedStringForBreakpoints = editor.offsetToLogicalPosition(offset)

      editor.setMode(NotebookEditorMode.EDIT)
      caret(offset)
    }
    // The debug action is addressed by its class's simple name in both highlightButtonById and
    // actionTask.
    val debugActionId = JupyterDebugAction::class.java.simpleName
    toggleBreakpointTask(null, { logicalPositionOfHighlightedStringForBreakpoints }, false, { IntRange(28, 50) }) {
      text(PythonLessonsBundle.message("python.onboarding.balloon.click.here"), LearningBalloonConfig(Balloon.Position.below, 0, false))
      text(PythonLessonsBundle.message("python.onboarding.toggle.breakpoint.2"))
    }

    // Debugging is started twice: first with the caret in the function cell, then from the cell
    // with the apply call, which calls the function and reaches the breakpoint.
    highlightButtonById(debugActionId)
    prepareRuntimeTask {
      jupyterCaret("def average_for_34_and_35(r)")
    }
    text(JupyterLessonsBundle.message("jupyter.onboarding.debugging.workflow.description"))

    actionTask(debugActionId) {
      showBalloonOnHighlightingComponent(PythonLessonsBundle.message("python.onboarding.balloon.start.debugging"), Balloon.Position.below)
      PythonLessonsBundle.message("python.onboarding.start.debugging", icon(AllIcons.Actions.StartDebugger))
    }

    highlightButtonById(debugActionId)
    prepareRuntimeTask {
      jupyterCaret("kernel_stats.apply")
    }
    text(JupyterLessonsBundle.message("jupyter.onboarding.start.to.debug.call"))
    actionTask(debugActionId) {
      showBalloonOnHighlightingComponent(PythonLessonsBundle.message("python.onboarding.balloon.start.debugging"), Balloon.Position.below)
      PythonLessonsBundle.message("python.onboarding.start.debugging", icon(AllIcons.Actions.StartDebugger))
    }

    highlightOldDebugActionsToolbar()

    task {
      rehighlightPreviousUi = true
      text(JupyterLessonsBundle.message("jupyter.onboarding.balloon.about.debug.panel", strong(UIBundle.message("tool.window.name.debug"))))
      proceedLink()
    }

    highlightButtonById("Stop")
    task {
      // When several Stop buttons match, the balloon goes on the one lowest on screen (largest y).
      // Its side depends on whether the new UI is enabled.
      showBalloonOnHighlightingComponent(PythonLessonsBundle.message("python.onboarding.balloon.stop.debugging"), if(ExperimentalUI.isNewUI()) Balloon.Position.below else Balloon.Position.atRight, highlightingFinder = { list -> list.maxByOrNull { it.locationOnScreen.y } })
      text(PythonLessonsBundle.message("python.onboarding.stop.debugging", icon(AllIcons.Actions.Suspend)))
      // Completes once no debug session is current, whichever way the session ended.
      stateCheck {
        XDebuggerManager.getInstance(project).currentSession == null
      }
    }

    task {
      before {
        LearningUiHighlightingManager.clearHighlights()
        // Places the caret at the hyphen in 'kernel-python 3.4', the character the user must
        // replace with an underscore.
        jupyterCaret("-python 3.4")
      }
      text(JupyterLessonsBundle.message("jupyter.onboarding.fix.problem",
                                        code("'kernel-python 3.4'"), code("'kernel_python 3.4'")))

      stateCheck {
        val text = editor.document.text
        text.contains("'kernel_python 3.4'")
      }
    }

    // Re-running all cells with the corrected key ends the lesson's hands-on part.
    highlightButtonById("NotebookRunAllAction")
    actionTask("NotebookRunAllAction") {
      JupyterLessonsBundle.message("jupyter.onboarding.rerun.all", icon(AllIcons.Actions.RunAll), action(it))
    }
  }

  /**
   * After a one-second pause, the first task completes as soon as any NonOpaquePanel is found.
   * Waiting for smart mode then holds the lesson until indexing after the install has finished,
   * and the highlights are cleared afterwards.
   */
  private fun LessonContext.waitUntilInstallIsDone() {
    waitBeforeContinue(1000)

    // Let's wait until installation is finished
    task {
      triggerAndBorderHighlight().component { _: NonOpaquePanel -> true }
    }
    task {
      text(JupyterLessonsBundle.message("jupyter.onboarding.wait.indexing"))
      waitSmartModeStep()
    }
    prepareRuntimeTask {
      LearningUiHighlightingManager.clearHighlights()
    }
  }

  /**
   * Edit mode must be set before caret runs, and centering the scroll keeps the target text
   * visible even when it sits in a lower cell.
   */
  private fun TaskRuntimeContext.jupyterCaret(text: String) {
    editor.setMode(NotebookEditorMode.EDIT)
    caret(text)
    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
  }

  /**
   * Read from the application-wide instance on each access rather than cached.
   */
  private val uiSettings: UISettings
    get() = UISettings.getInstance()

  /**
   * Writes back the values saved in checkUiSettings. When that branch never ran, the defaults
   * false and true are written, which match the settings that were already in place.
   */
  override fun onLessonEnd(project: Project, lessonEndInfo: LessonEndInfo) {
    uiSettings.hideToolStripes = hideToolStripesPreference
    uiSettings.showNewMainToolbar = showMainToolbarPreference
    uiSettings.fireUISettingsChanged()
  }

}
