/*
 * Keeps per-notebook Python variable snapshots for the Jupyter variables UI and serves them
 * through the PyRuntime interface. Entries are keyed by the notebook's origin file.
 * updateEnvironmentState, refreshEnv and resortEnv replace an entry and bump one shared
 * modification tracker, so readers can cache against getModificationTracker and recompute after a
 * change. Lookups return null when no entry exists, and dispose clears every entry.
 */
package com.intellij.jupyter.py.environment.stores

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.environment.JupyterEnvironmentState
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.jupyter.py.variables.toolwindow.JupyterVarsSorter
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.state.PyRuntime
import java.util.concurrent.ConcurrentHashMap
import javax.swing.tree.TreeNode

open class JupyterEnvironmentStore(private val project: Project) : PyRuntime, Disposable {
  companion object {

    @JvmStatic
    fun getInstance(project: Project): JupyterEnvironmentStore {
      return project.service<JupyterEnvironmentStore>()
    }
  }

  /**
   * Store environment states with the origin file as a key.
   */
  private val environments: ConcurrentHashMap<VirtualFile, JupyterEnvironmentState> = ConcurrentHashMap()
  /**
   * Incremented before each write to environments and on dispose, so a count that differs from a
   * cached one means some snapshot may have changed.
   */
  private val tracker: SimpleModificationTracker = SimpleModificationTracker()

  /**
   * Builds a fresh accessor, loads its variables and stores both under the origin file, returning
   * the loaded list; in the unpaid version it stores nothing and returns null.
   */
  fun updateEnvironmentState(backedNotebookVirtualFile: BackedNotebookVirtualFile): XValueChildrenList? {
    if (JupyterLicence.isUnpaidVersion()) {
      return null
    }

    tracker.incModificationCount()
    val frameAccessor = JupyterVarsFrameAccessor(project, backedNotebookVirtualFile)
    val frameValues = frameAccessor.loadValuesState()
    val environmentState = JupyterEnvironmentState(frameAccessor, frameValues)
    environments[backedNotebookVirtualFile.originFile] = environmentState
    return frameValues
  }

  /**
   * Stores a snapshot built by the caller instead of loading one here; frameValues may be null,
   * and getFrameVariables then returns that null as is.
   */
  fun updateEnvironmentState(backedNotebookVirtualFile: BackedNotebookVirtualFile, frameAccessor: PyFrameAccessor, frameValues: XValueChildrenList?) {
    if (JupyterLicence.isUnpaidVersion()) {
      return
    }

    tracker.incModificationCount()
    val environmentState = JupyterEnvironmentState(frameAccessor, frameValues)
    environments[backedNotebookVirtualFile.originFile] = environmentState
  }

  fun getModificationTracker(): ModificationTracker {
    return tracker
  }

  /**
   * The key must be the origin file, since entries are stored under
   * backedNotebookVirtualFile.originFile, not under the backed file.
   */
  override fun getFrameVariables(notebookVirtualFile: VirtualFile): XValueChildrenList? {
    val variables = environments[notebookVirtualFile]
    return variables?.pythonVariablesList
  }

  override fun getFrameAccessor(notebookVirtualFile: VirtualFile): PyFrameAccessor? {
    val state = environments[notebookVirtualFile]
    return state?.frameAccessor
  }

  /**
   * Reads variables from the standalone view's tree rather than from environments, creating the
   * view if needed. Returns null when the file has no Jupyter backing file or no view can be
   * built, which happens while no frame accessor is stored for it.
   */
  override fun getGlobalPythonVariables(virtualFile: VirtualFile, project: Project): List<TreeNode>? {
    val backedNotebookVirtualFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(virtualFile) ?: return null
    return JupyterStandaloneVariablesViewStore.getInstance(project).let {
      val view = it.getOrCreateVariablesView(backedNotebookVirtualFile) ?: return null
      val store = view.tree?.root

      store?.children
    }
  }

  open fun refreshEnv(backedNotebookVirtualFile: BackedNotebookVirtualFile) {
    val originFile = backedNotebookVirtualFile.originFile

    // compute runs this step atomically for the key, and returning null removes the entry. With no
    // entry, a new accessor is created and its values stored; a stored accessor that is not a
    // JupyterVarsFrameAccessor is dropped rather than refreshed.
    environments.compute(originFile) { _, environmentState ->
      tracker.incModificationCount()

      // Create or reuse frame accessor
      val frameAccessor: PyFrameAccessor = environmentState?.frameAccessor ?: JupyterVarsFrameAccessor(project, backedNotebookVirtualFile)

      // Load new frame values without sorting
      return@compute if (frameAccessor is JupyterVarsFrameAccessor) {
        val frameValues = frameAccessor.loadValuesState()
        JupyterEnvironmentState(frameAccessor, frameValues)
      } else null
    }
  }

  fun resortEnv(backedNotebookVirtualFile: BackedNotebookVirtualFile) {
    val originFile = backedNotebookVirtualFile.originFile

    environments.computeIfPresent(originFile) { _, environmentState ->
      tracker.incModificationCount()
      // A state with no list is kept unchanged, although the tracker has already been bumped.
      val oldValues = environmentState.pythonVariablesList ?: return@computeIfPresent environmentState
      // Entries that are not PyDebugValue are dropped: from three entries of which one is another
      // XValue type, the sorted list holds two.
      val values = (0 until oldValues.size()).mapNotNull { oldValues.getValue(it) as? PyDebugValue }
      val sortedValues = JupyterVarsSorter.sort(values, project)
      val newValues = XValueChildrenList(sortedValues.size)
      for (value in sortedValues) {
        newValues.add(value.visibleName, value)
      }
      // The old state is not mutated; the map gets a copy that keeps the same frame accessor.
      environmentState.copy(pythonVariablesList = newValues)
    }
  }

  /**
   * Bumping the tracker lets cached readers see that all snapshots are gone.
   */
  override fun dispose() {
    tracker.incModificationCount()
    environments.clear()
  }
}
