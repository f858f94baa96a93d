package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.variables.common.JupyterEnvironmentUpdateListener
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope
import com.intellij.xdebugger.frame.XValueChildrenList
import javax.swing.JComponent
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * Controller for the Jupyter Variables tool window.
 *
 * Responsibilities:
 * - Build and keep an up-to-date UI state (Debugging / Error / Content with panel) depending on:
 *   - current active editor (must be a JupyterFileEditor with a backed notebook file)
 *   - whether the file is under debugger
 *   - presence of an active Jupyter session for the file
 * - Listen to:
 *   - [FileEditorManagerListener.FILE_EDITOR_MANAGER] selection changes
 *   - [JupyterEnvironmentUpdateListener.TOPIC] updates
 * - Avoid rebuilding heavy panels if nothing meaningful changed.
 *
 * Concurrency model:
 * - Debouncing of update signals runs on Dispatchers.Default.
 * - State computation and UI mutations run in the EDT-bound [scope]; clearing is dispatched via [launchEdt].
 */
internal open class JupyterVariablesPanelWrapper(val project: Project)
  : SimpleToolWindowPanel(false, true),
    FileEditorManagerListener,
    JupyterEnvironmentUpdateListener,
    Disposable {

  /**
   * Scope tied to this controller lifecycle. Child scope so it can be cancelled on [dispose].
   */
  private val scope = JupyterCoroutine.Utils.edtScope.childScope("JupyterVariablesToolWindowController")

  /**
   * Internal UI/logic state.
   */
  private var currentState: VariableViewState = VariableViewState.Loading

  /**
   * Currently displayed panel (if any). We keep exactly one instance (or null).
   */
  protected var currentPanel: JupyterVarsToolWindowPanel? = null

  /**
   * Update trigger stream. DROP_OLDEST replay=0 keeps only latest signal.
   */
  private val updatesFlow = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  init {
    subscribeToListeners()
    // The collector's onStart already supplies the first refresh. This emit only adds a signal,
    // and debounce folds it into the same pass.
    initFlow().also { updatesFlow.tryEmit(Unit) }
  }

  /**
   * Sealed hierarchy describing what should be displayed in this tool window.
   */
  private sealed class VariableViewState {
    /** Active debugger session on the current file. */
    object Debugging : VariableViewState()

    /** Initial unknown state. */
    object Loading : VariableViewState()

    /** Any error condition: unsupported editor type, no session, etc. */
    data class Error(val message: String) : VariableViewState()

    /** Normal content: variables panel for the current notebook file. */
    data class Content(val panel: JupyterVarsToolWindowPanel) : VariableViewState()
  }

  override fun dispose() {
    // Cancel any in-flight work; then dispose currently displayed panel (idempotent).
    scope.cancel()
    // dispose may run while a panel is still registered under this. The explicit dispose plus null
    // keeps currentPanel from pointing at a disposed panel.
    currentPanel?.let { Disposer.dispose(it) }
    currentPanel = null
  }

  /**
   * Invoked by JupyterEnvironmentUpdateListener when environment (variables) updated.
   * [values] == null is treated as an explicit "clear all".
   */
  override fun onJupyterEnvironmentUpdated(
    backedNotebookVirtualFile: BackedNotebookVirtualFile,
    values: XValueChildrenList?,
  ) {
    if (values == null) {
      // Full reset requested.
      clearVariables()
    }
    else {
      // With one extra buffer slot and DROP_OLDEST, tryEmit never suspends or fails. A burst of
      // updates collapses to at most one pending signal.
      updatesFlow.tryEmit(Unit)
    }
  }

  /**
   * Editor selection changed → request state refresh.
   */
  override fun selectionChanged(e: FileEditorManagerEvent) {
    updatesFlow.tryEmit(Unit)
  }

  /**
   * Subscribe to:
   * - FileEditorManagerListener for focus/selection changes
   * - JupyterEnvironmentUpdateListener for variable/session changes
   */
  private fun subscribeToListeners() {
    // The connection is bound to this, so both subscriptions end when the wrapper is disposed.
    project.messageBus.connect(this).apply {
      subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this@JupyterVariablesPanelWrapper)
      subscribe(JupyterEnvironmentUpdateListener.TOPIC, this@JupyterVariablesPanelWrapper)
    }
  }

  /**
   * Launches main loop:
   * - Emits initial signal
   * - Debounces rapid events (editor switching etc.)
   * - Diffs state:
   *   - If the current state is already Content with the SAME panel and we still end up with Content for same panel
   *     → keep panel, just rebuild its view. This avoids expensive re-setup.
   *   - Otherwise we rebuild the UI wholesale (remove all, insert new single component).
   * - Never creates a new panel if one already exists unless notebook file changed.
   */
  private fun initFlow() = scope.launch {
    // Signals arriving within 60 ms of each other produce a single computeState call. For example,
    // three editor switches 20 ms apart trigger one refresh, 60 ms after the last switch.
    updatesFlow
      .onStart { emit(Unit) }
      .debounce(60.toDuration(DurationUnit.MILLISECONDS))
      .flowOn(Dispatchers.Default)
      .collect {
        // computeState may dispose the panel held in currentState when the file changes. The new
        // panel is then a different instance, so the identity check below routes it to switchTo.
        val newState = computeState()
        val oldState = currentState

        // Scenario A: we were showing Content with a specific panel, and new state is also Content with the same panel instance.
        if (oldState is VariableViewState.Content
            && newState is VariableViewState.Content
            && newState.panel === oldState.panel
        ) {
          // Reuse same panel: just request UI rebuild of its internal components.
          newState.panel.rebuildView()
        }
        else {
          // Scenario B: Structural change (different state type OR different panel OR none existed before).
          switchTo(newState)
        }
      }
  }

  /**
   * Computes the desired state without mutating Swing/IDE UI (other than possibly disposing a stale panel
   * if the backing file changed).
   *
   * Steps:
   * 1. Resolve original notebook virtual file from selected editor.
   * 2. Check if file under debugger → Debugging.
   * 3. Check active session for [notebookVirtualFile] → if none, Error.
   * 4. Ensure panel for (possibly transformed) current file via [ensurePanelFor].
   *    - If panel for the same file already exists → reuse.
   *    - If file changed → dispose old panel, create new one.
   * 5. Return Content(panel).
   */
  private fun computeState(): VariableViewState {
    // A null file means the selected editor is not a backed Jupyter file editor.
    val notebookVirtualFile = getOriginalNotebookVirtualFile()
      ?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
      ?: return VariableViewState.Error(JupyterBundle.message("jupyter.variables.view.not.a.notebook.file"))

    // Debugging check first: highest priority because user is actively interacting with execution.
    if (JupyterDebugger.isUnderDebugger(project, notebookVirtualFile)) {
      // currentPanel is left untouched in this state. When debugging ends and the file is
      // unchanged, ensurePanelFor returns the same panel, and switchTo shows it again.
      return VariableViewState.Debugging
    }

    // Session check: if kernel gone, no variables – present descriptive error.
    val hasSession = JupyterExecutionManager.getInstance(project, notebookVirtualFile).hasSession()

    if (!hasSession) {
      // As with Debugging, the panel is kept alive here rather than disposed. If the session
      // returns for the same file, the panel is reused.
      return VariableViewState.Error(JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file"))
    }

    // Apply any custom transformation needed before instantiating the panel.
    val resolvedFile = getCurrentNotebookFile(notebookVirtualFile)

    // Acquire/create panel.
    val panel = ensurePanelFor(resolvedFile)
    // This is the only branch that calls ensurePanelFor, so panels are created only for a file
    // with a session that is not under the debugger.
    return VariableViewState.Content(panel)
  }

  /**
   * Ensures that [currentPanel] corresponds to [file].
   *
   * - If no panel exists: create & register.
   * - If panel exists for same file: reuse.
   * - If file differs: dispose old panel and create new for the new file.
   *
   * Panel creation is always immediately followed by [JupyterVarsToolWindowPanel.rebuildView] to populate it.
   */
  private fun ensurePanelFor(file: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel {
    val existing = currentPanel
    if (existing != null) {
      // A panel for the same file is returned unchanged. That keeps the instance identical, so the
      // collector only calls rebuildView instead of swapping Swing components.
      if (existing.notebookFile == file) {
        // Nothing to do – panel already correct.
        return existing
      }
      // Dispose stale panel before replacing.
      Disposer.dispose(existing)
    }
    // Create a brand new panel for the new file.
    val newPanel = NotebookVarsToolWindowPanelProvider.getAvailableToolWindowPanel(project, file)
    // Registering with this ties the panel's lifetime to the wrapper. If the wrapper is disposed,
    // the panel goes with it, even if it was never shown.
    Disposer.register(this, newPanel)
    // A new panel is populated once here. When it first appears through switchTo, no second
    // rebuild is requested.
    newPanel.rebuildView()
    currentPanel = newPanel
    return newPanel
  }

  /**
   * Structural UI switch. Should be executed on EDT.
   * Replaces all existing components with the appropriate placeholder or panel and then revalidates.
   */
  private fun switchTo(newState: VariableViewState) {
    // currentState is assigned before the UI changes, so the next collector pass compares against
    // the state actually being shown.
    currentState = newState
    // Remove any previously added component (placeholder or panel). Panels are NOT disposed here.
    removeAll()
    val view: JComponent = when (newState) {
      is VariableViewState.Debugging -> JupyterVarsToolWindowPanel.createEmptyPlaceholder(JupyterBundle.message("jupyter.variables.debugging"))
      is VariableViewState.Loading -> JupyterVarsToolWindowPanel.createEmptyPlaceholder(JupyterBundle.message("jupyter.variables.loading"))
      is VariableViewState.Error -> JupyterVarsToolWindowPanel.createEmptyPlaceholder(newState.message)
      is VariableViewState.Content -> newState.panel
    }
    // The panel is only detached from the layout by removeAll above. Its disposal is owned by
    // ensurePanelFor, clearVariables and dispose.
    setContent(view)
    // Explicit validate/repaint to ensure Swing pipeline runs (especially if component set replaced).
    revalidate()
    repaint()
  }

  /**
   * Handles "environment cleared" events.
   */
  private fun clearVariables() {
    // A clear bypasses the debounced flow and runs on the EDT directly. The next update signal
    // finds currentPanel null and builds a fresh panel.
    launchEdt {
      // Dispose existing panel to release any listeners / models.
      currentPanel?.let { Disposer.dispose(it) }
      currentPanel = null
      // The state becomes Error, not Content. Any later Content therefore fails the same-panel
      // check and is installed through switchTo.
      switchTo(VariableViewState.Error(JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file")))
    }
  }

  /**
   * Returns active notebook virtual file from currently selected editor.
   * Protected + open to allow overriding for specialized IDE behaviors without branching here.
   */
  protected open fun getOriginalNotebookVirtualFile(): VirtualFile? {
    // After the project is disposed, FileEditorManager is not queried. computeState then yields
    // the "not a notebook file" error.
    if (project.isDisposed) return null
    return (FileEditorManager.getInstance(project)
      ?.selectedEditor as? JupyterFileEditor)
      ?.getNotebookFile()
  }

  /**
   * Hook to transform/select an alternate notebook virtual file before panel init.
   * Default: identity.
   */
  protected open fun getCurrentNotebookFile(notebookVirtualFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile = notebookVirtualFile
}
