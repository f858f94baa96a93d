package com.intellij.jupyter.execution.toolwindow

import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.execution.kernel.KernelProcessAttachable
import com.intellij.jupyter.execution.listeners.events.KernelProcessEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory

/**
 * The tab of one notebook's kernel process in the kernels tool window: the process's console and,
 * where the kind of kernel gives one, a variables view. The tab is made when the kernel starts and
 * removed when it is about to stop.
 */
abstract class KernelProcessToolWindowCoordinator(val project: Project, val vfile: BackedNotebookVirtualFile) {
  private var tab: Content? = null
  private var tabDisposable: Disposable? = null

  /** The variables view of the kernel in [layoutUi]; null for none. */
  open fun createVariablesView(layoutUi: RunnerLayoutUi, handler: KernelProcessAttachable): Content? = null

  /** The help id of the notebook's tab. */
  abstract fun buildHelpId(vf: BackedNotebookVirtualFile): String

  fun onStarted(handler: KernelProcessAttachable) {
    // A second start without a termination in between replaces the old tab and releases its
    // disposable, rather than adding another tab.
    removeTab()
    // Owns the layout UI, and is disposed together with the tab in removeTab.
    val disposable = Disposer.newDisposable()
    val layoutUi = RunnerLayoutUi.Factory.getInstance(project).create(buildHelpId(vfile), TOOL_WINDOW_ID, vfile.file.name, disposable)
    val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
    handler.attachToProcess(console)
    layoutUi.addContent(layoutUi.createContent(CONSOLE_CONTENT_ID, console.component, CONSOLE_CONTENT_ID, null, null))
    createVariablesView(layoutUi, handler)?.let { layoutUi.addContent(it) }

    // The tool window is registered at the bottom on the first kernel start in the project, and
    // reused after that.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)
                     ?: ToolWindowManager.getInstance(project).registerToolWindow(RegisterToolWindowTask(TOOL_WINDOW_ID, ToolWindowAnchor.BOTTOM))
    val content = ContentFactory.getInstance().createContent(layoutUi.component, vfile.file.name, false)
    toolWindow.contentManager.addContent(content)
    toolWindow.contentManager.setSelectedContent(content)
    // Both are kept so removeTab can later take the content out and dispose the layout.
    tab = content
    tabDisposable = disposable
  }

  /**
   * The event is not read: any termination removes the tab.
   */
  fun onWillTerminate(event: KernelProcessEvent) {
    removeTab()
  }

  private fun removeTab() {
    // Nothing to do when no tab was made or it is already gone.
    val content = tab ?: return
    // Cleared first, so a repeated call returns at once.
    tab = null
    // If the tool window is gone, the content is not removed, but the disposable is still
    // released.
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.contentManager?.removeContent(content, true)
    tabDisposable?.let { Disposer.dispose(it) }
    tabDisposable = null
  }

  companion object {
    const val TOOL_WINDOW_ID: String = "Jupyter Kernels"
    private const val CONSOLE_CONTENT_ID = "Console"
  }
}
