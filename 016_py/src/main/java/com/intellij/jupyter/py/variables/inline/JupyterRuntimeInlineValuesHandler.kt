/*
 * Draws runtime variable values as after-line-end inlays in one notebook editor. On the EDT,
 * updateInlineValues reads the file's frame variables from the environment store and binds them to
 * the Python PSI file through JupyterFrameValues. It then builds a map of cell execution statuses,
 * removes the old inlays, and lets JupyterInlineValueVisitor walk the file to add new ones.
 * Settings changes and caret line changes trigger redraws. The handler is disposed with the file's
 * disposable, or with the project if the file has none, and disposal clears the inlays.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JUPYTER_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettingsChangeListener
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.editor.getPythonJupyterPsiFile
import com.intellij.jupyter.py.editor.isNotebookEditor
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBusConnection
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import java.util.Collections
import java.util.TreeMap
import java.util.WeakHashMap

class JupyterRuntimeInlineValuesHandler(
  private val project: Project,
  private val backedNotebookVirtualFile: BackedNotebookVirtualFile,
  private val jupyterEditor: Editor,
) : Disposable {
  /**
   * Passed to every visitor as its debug session.
   */
  private val mockDebugSession = MockJupyterRuntimeDebugSession(project, backedNotebookVirtualFile.file)
  private val jupyterEnvironmentStore = JupyterEnvironmentStore.getInstance(project)
  private val settings = JupyterSettings.getInstance()
  private var caretListener: CaretListener? = null
  private var connection: MessageBusConnection? = null
  /**
   * Last logical caret line per editor. Weak keys let closed editors drop out, and the
   * synchronized wrapper guards concurrent access.
   */
  private val lastLineByEditor = Collections.synchronizedMap(WeakHashMap<Editor, Int>())
  /**
   * Resolved from the editor on the first status computation.
   */
  private val cellLines by lazy { NotebookCellLines.get(jupyterEditor) }

  /**
   * The renderer classes whose inlays clearEditorInlays removes, covering both the platform
   * debugger renderer and the Jupyter renderer.
   */
  private val INLINE_INLAY_CLASSES = listOf(
    InlineDebugRenderer::class.java,
    JupyterInlineDebugRenderer::class.java
  )

  init {
    JupyterRuntimeInlayValuesListener.getInstance(project).startListening()
    ensureCaretTracking()
    subscribeToSettingsChanges()
    // The caret listener and the message bus connection have this handler as their parent, so they
    // are released when this registration disposes it.
    val fileDisposable = backedNotebookVirtualFile.fileDisposable ?: project
    Disposer.register(fileDisposable, this)
  }

  fun updateInlineValues() {
    launchEdt {
      if (project.isDisposed) return@launchEdt
      if (JupyterLicence.isUnpaidVersion()) return@launchEdt
      // Each early return here (no frame variables, no PSI file, or a file that is not a
      // ScopeOwner) leaves the existing inlays in place.
      val newFrameValues = jupyterEnvironmentStore.getFrameVariables(backedNotebookVirtualFile.file) ?: return@launchEdt
      val file = readAction { getPythonJupyterPsiFile(project, backedNotebookVirtualFile.originFile) } ?: return@launchEdt
      val owner = file as? ScopeOwner ?: return@launchEdt
      val frameValues = JupyterFrameValues(owner)
      frameValues.update(newFrameValues)
      // Null when the editor has no execution state.
      val cellStatuses: TreeMap<Int, CellStatus>? = computeStatusesCache()
      // Old inlays are removed just before the visitor adds new ones, so each run replaces the
      // whole set.
      clearEditorInlays()
      val inlineValueVisitor = JupyterInlineValueVisitor(
        editor = jupyterEditor,
        frameValues = frameValues,
        debugSession = mockDebugSession,
        inlineValuesMode = settings.showInlineValuesMode,
        cellStatuses = cellStatuses,
      )
      file.accept(inlineValueVisitor)
    }
  }

  fun deleteInlineValues() {
    launchEdt {
      clearEditorInlays()
    }
  }

  private fun subscribeToSettingsChanges() {
    if (connection == null) {
      // Parented to this handler, so the subscription ends on dispose.
      connection = project.messageBus.connect(this)
    }
    connection?.subscribe(JUPYTER_SETTINGS_TOPIC, JupyterSettingsChangeListener { old, new ->
      if (project.isDisposed) return@JupyterSettingsChangeListener

      val modeChanged = old.showInlineValuesMode != new.showInlineValuesMode
      // Turning values on, or switching modes while they stay on, redraws. A change event that
      // keeps values on in the same mode takes the else branch, as does turning values off, and
      // inlays are cleared.
      if (new.showInlineValues && (modeChanged || !old.showInlineValues)) {
        updateInlineValues()
      }
      else {
        clearEditorInlays()
      }
    })
  }

  private fun ensureCaretTracking() {
    if (caretListener != null) return
    caretListener = object : CaretListener {
      override fun caretPositionChanged(e: CaretEvent) {
        // Only EditorImpl instances that show this notebook are handled, and only while
        // shouldRender allows it.
        val ed = e.editor as? EditorImpl ?: return
        if (!isNotebookEditor(backedNotebookVirtualFile, ed)) return
        if (!shouldRender()) return

        val line = e.caret.logicalPosition.line
        val prev = lastLineByEditor[ed]

        // Только при входе/выходе из строки (смене строки)
        if (prev == null || prev != line) {
          lastLineByEditor[ed] = line
          updateInlineValues()
          return
        }
      }
    }
    // Passing this as the parent removes the listener when the handler is disposed.
    jupyterEditor.caretModel.addCaretListener(caretListener as CaretListener, this)
  }

  private fun clearEditorInlays() {
    val inlayModel = jupyterEditor.inlayModel
    // The whole document, 0 to textLength, is scanned.
    val rangeEnd = jupyterEditor.document.textLength
    INLINE_INLAY_CLASSES.forEach { cls ->
      inlayModel.getAfterLineEndElementsInRange(0, rangeEnd, cls)
        .forEach { Disposer.dispose(it) }
    }
  }

  private fun shouldRender(): Boolean {
    if (project.isDisposed) return false
    if (!settings.showInlineValues) return false
    // Returns false in ENTIRE_NOTEBOOK mode, so caret moves redraw only in the other modes.
    if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) return false
    if (JupyterLicence.isUnpaidVersion()) return false
    return true
  }

  private fun computeStatusesCache(): TreeMap<Int, CellStatus>? {
    val executionInfo = with(JupyterExecutionState) { jupyterEditor.jupyterExecutionState } ?: return null
    return TreeMap<Int, CellStatus>().apply {
      cellLines.intervals.forEach { cell ->
        this[cell.lines.first] = CellStatus(cell.lines, executionInfo.getProgressStatus(cell.ordinal) in NOT_EXECUTED_STATUSES)
      }
    }
  }

  override fun dispose() {
    caretListener = null
    // Inlays are cleared later on the EDT through launchEdt.
    deleteInlineValues()
  }

  data class CellStatus(
    val range: IntRange,
    val notExecuted: Boolean,
  )

  companion object {
    /**
     * Null is included so that a cell with no recorded progress status counts as not executed.
     */
    internal val NOT_EXECUTED_STATUSES = setOf(
      null,
      ProgressStatus.NOT_STARTED,
      ProgressStatus.QUEUED,
      ProgressStatus.CANCELLED,
    )
  }
}
