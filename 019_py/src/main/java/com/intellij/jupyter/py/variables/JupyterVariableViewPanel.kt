/*
 * Shows the variables of the notebook in the selected editor, and follows editor selection, cell
 * execution, runtime environment updates and debugger sessions through the project message bus.
 * Each event leads to initVariableView or refreshVariablesView. These choose a VariableViewState,
 * and assigning currentState swaps the displayed component through updateView. While any debug
 * session is current, a debugging placeholder replaces the variables. When a managed server
 * reaches its finished state, the view falls back to the no-session message.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStateListener
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.core.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.intellij.xdebugger.frame.XValueChildrenList
import org.jetbrains.annotations.Nls
import java.awt.BorderLayout
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

class JupyterVariableViewPanel(val project: Project) : SimpleToolWindowPanel(false, true), FileEditorManagerListener, JupyterCellExecutionListener, JupyterRuntimeProcessListener, Disposable {
  /**
   * Content holds the variables panel for the current notebook; each other state is drawn as a
   * centred text placeholder.
   */
  private sealed class VariableViewState {
    object Loading : VariableViewState()
    object Debugging : VariableViewState()
    data class Error(val message: String) : VariableViewState()
    data class Content(val panel: JupyterVarsToolWindowPanel) : VariableViewState()
  }

  // the managed servers this panel listens to; weak, so a finished server is not kept by the panel
  private val listenedServers = Collections.newSetFromMap(WeakHashMap<JupyterServerExecution, Boolean>())

  // every state change rebuilds the shown component
  private var currentState: VariableViewState = VariableViewState.Loading
    set(value) {
      field = value
      updateView()
    }

  init {
    // The connection is bound to this panel as its parent Disposable, so all four subscriptions
    // end when the panel is disposed.
    val messageBusConnection = project.messageBus.connect(this)
    messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
    messageBusConnection.subscribe(JupyterCellExecutionListener.TOPIC, this)
    messageBusConnection.subscribe(JupyterRuntimeProcessListener.TOPIC, this)
    messageBusConnection.subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun currentSessionChanged(previousSession: XDebugSession?, currentSession: XDebugSession?) {
        // runInEdt makes sure the state change, which rebuilds Swing components, runs on the event
        // dispatch thread.
        runInEdt {
          if (isDebugging()) {
            currentState = VariableViewState.Debugging
          } else {
            refreshVariablesView()
          }
        }
      }
    })
    // Sets the first real state and so the first shown component, because the property initializer
    // does not run the setter.
    initVariableView()
  }

  override fun dispose() {
    // Only a Content state holds a panel to dispose; placeholders are plain Swing components.
    val state = currentState
    if (state is VariableViewState.Content) {
      Disposer.dispose(state.panel)
    }
  }

  override fun executionStarted(task: JupyterExecutionTask) {
    // Blocks the calling thread until the block has run on the event dispatch thread.
    invokeAndWaitIfNeeded {
      val state = currentState
      // An existing content panel is kept. Any other state is built again, so an Error shown
      // earlier can turn into Content if the file now has a runtime.
      if (state is VariableViewState.Content)
        return@invokeAndWaitIfNeeded
      initVariableView()
    }
  }

  override fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
    invokeAndWaitIfNeeded {
      refreshVariablesView()
    }
  }

  override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
    invokeAndWaitIfNeeded {
      refreshVariablesView()
    }
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    (currentState as? VariableViewState.Content)?.let {
      Disposer.dispose(it.panel)
    }
    initVariableView()
  }

  private fun isDebugging(): Boolean =
    XDebuggerManager.getInstance(project).currentSession != null

  /**
   * The checks run in order: debugger session, selected notebook editor, then a runtime for that
   * file. The first check that fails picks a placeholder, and a content panel is created only when
   * all of them pass.
   */
  private fun initVariableView() {
    if (isDebugging()) {
      currentState = VariableViewState.Debugging
      return
    }
    val file = getCurrentFile()?.let(BackedNotebookVirtualFile::takeIfBacked)
    if (file == null) {
      currentState = VariableViewState.Error(JupyterBundle.message("jupyter.variables.view.not.a.notebook.file"))
      return
    }

    if (JupyterRuntimeService.getInstance(project).getRuntime(file.file) == null) {
      currentState = VariableViewState.Error(JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file"))
      return
    }

    // Once the server finishes, the view changes to the no-session message. Repeated calls for the
    // same server add no second listener.
    addServerFinishedListener(file.file) {
      clearVariables()
    }

    val panel = NotebookVarsToolWindowPanelProvider.getAvailableToolWindowPanel(project, file).also {
      // Registering the panel under this one ties its disposal to the panel's, even when no later
      // state change disposes it.
      Disposer.register(this, it)
      it.rebuildView()
    }
    currentState = VariableViewState.Content(panel)
  }

  private fun clearVariables() {
    currentState = VariableViewState.Error(JupyterBundle.message("jupyter.variables.no.jupyter.session.for.file"))
  }

  private fun updateView() {
    // Focus is checked before removeAll, which drops the focused child, so that focus can be
    // handed to the new component afterwards.
    val hadFocus = UIUtil.isFocusAncestor(this)
    removeAll()
    val view = when (val state = currentState) {
      is VariableViewState.Loading -> createEmptyPlaceholder(JupyterBundle.message("jupyter.variables.loading"))
      is VariableViewState.Debugging -> createEmptyPlaceholder(JupyterBundle.message("jupyter.variables.debugging"))
      is VariableViewState.Content -> state.panel
      is VariableViewState.Error -> createEmptyPlaceholder(state.message)
    }.also(::setContent)
    if (hadFocus) view.requestFocusInWindow()
  }

  private fun refreshVariablesView() {
    if (isDebugging()) {
      currentState = VariableViewState.Debugging
      return
    }
    val state = currentState
    // Content is refreshed in place on the same panel, with its toolbar cleared after the rebuild;
    // any other state goes through full initialisation.
    if (state is VariableViewState.Content) {
      state.panel.apply {
        rebuildView()
        setToolbar(null)
      }
    }
    else {
      initVariableView()
    }
  }

  private fun getCurrentFile(): VirtualFile? {
    // After disposal, project services are not reached; the null return appears in
    // initVariableView as the not-a-notebook message.
    if (project.isDisposed) return null
    // Only a JupyterFileEditor yields a file; any other editor, or none at all, gives null.
    return (FileEditorManager.getInstance(project)?.selectedEditor as? JupyterFileEditor)?.getNotebookFile()
  }

  private fun addServerFinishedListener(file: VirtualFile, onFinished: () -> Unit) {
    val session = JupyterRuntimeService.getInstance(project).getRuntime(file)
    // Each server gets one listener from this panel, however often the view is initialised again.
    if (session !is ManagedJupyterServerNotebookSessionSettings || !listenedServers.add(session.jupyterServerExecution))
      return
    session.jupyterServerExecution.addStateListener(object : JupyterServerStateListener{
      override fun stateChanged(newState: JupyterServerState) {
        // Only the finished state matters; every other transition is ignored.
        if (newState !is JupyterServerFinished) return
        // onFinished replaces Swing content, so it is posted to the event dispatch thread.
        runInEdt(ModalityState.defaultModalityState()) {
          onFinished()
        }
      }
    })
  }

  /**
   * The placeholder is focusable so that updateView can give it focus when the panel held focus
   * before the switch.
   */
  private fun createEmptyPlaceholder(@Nls text: String) : JComponent{
    return object : JPanel(BorderLayout()) {
      init {
        isFocusable = true
        val label = JBLabel(text).apply {
          horizontalAlignment = SwingConstants.CENTER
          setFontColor(UIUtil.FontColor.BRIGHTER)
        }
        add(label, BorderLayout.CENTER)
        border = null
      }
    }
  }
}
